/*
 * Shows the blocked commenters that BlockedCommentersViewModel loads and lets the user unblock
 * them one at a time. onHostCreate sets up the toolbar and RecyclerView and passes the position of
 * each unblock click to the view model. It then observes the list resource and the title, and only
 * after that calls init with the intent extras. Load states switch between the progress view, the
 * retry section and the list, while per-item results from the view model redraw or remove a single
 * row. onPreDestroy detaches both observers.
 */
package yo.host.ui.options.comments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import commenters.BlockedCommentersViewModel
import commenters.Commenter
import app.core.AppHost
import app.activity.HostActivity
import i18n.Strings
import app.state3.CodedResult
import app.state3.Resource
import views.inflater
import views.setActive
import app.view.setVisible
import yo.app.R
import yo.lib.android.view.ProgressView

class BlockedCommentersActivity : HostActivity<Fragment>(AppHost.getInstance().taskRunner) {
    private lateinit var viewModel: BlockedCommentersViewModel

    private val commentersObserver = CommentersLoadObserver()

    private val titleObserver: (String?) -> Unit = object : (String?) -> Unit {
        override fun invoke(title: String?) {
            setTitle(title)
        }
    }

    /**
     * Swaps in the whole new list and redraws every row at once, without per-item diffing, which
     * is what the lint suppression covers.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun showCommenters(commenters: List<Commenter>) {
        val adapter = commentersAdapter
        adapter.commenters = commenters
        adapter.notifyDataSetChanged()
    }

    override fun onHostCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // commentersAdapter reads this adapter back from listView, so it must be installed before
        // the listener wiring below and before any observer fires.
        listView.adapter = CommentersAdapter(emptyList())

        // The adapter hands this listener to each view holder only when that holder is created, so
        // it has to be set before the first rows are inflated.
        commentersAdapter.setOnUnblockListener(object : (Int) -> Unit {
            override fun invoke(position: Int) {
                viewModel.onUnblockClick(position)
            }

        })


        viewModel = ViewModelProvider(this).get(BlockedCommentersViewModel::class.java)
        viewModel.commentersData.observe(commentersObserver)
        // state.code is used as an adapter position. Because retryable is checked first, a result
        // that is both retryable and fromCache redraws the row rather than removing it, and a
        // result that is neither changes nothing.
        viewModel.listener = (object : (CodedResult<Commenter>) -> Unit {
            override fun invoke(state: CodedResult<Commenter>) {
                if (state.retryable) {
                    commentersAdapter.notifyItemChanged(state.code)
                } else if (state.fromCache) {
                    commentersAdapter.notifyItemRemoved(state.code)
                }
            }
        })
        viewModel.title.observe(titleObserver)

        val intent = intent
        // Called last so that any state published during init reaches the observers already
        // registered.
        viewModel.init(intent.extras)
    }

    override fun onPreDestroy() {
        // Paired with the observe calls in onHostCreate, so the view model does not keep calling
        // into this activity after it is destroyed.
        viewModel.commentersData.removeObserver(commentersObserver)
        viewModel.title.removeObserver(titleObserver)
        super.onPreDestroy()
    }

    private inner class CommentersLoadObserver : (Resource<List<Commenter>>?) -> Unit {
        override fun invoke(value: Resource<List<Commenter>>?) {
            // A null emission throws IllegalStateException here.
            val resource = checkNotNull(value)
            // The three visibilities are set independently, but the when below takes only the
            // first true flag in the order loading, error, data. A resource that is both loading
            // and holding data therefore shows the list without refreshing its contents.
            progressView.setVisible(resource.isLoading)
            retrySection.setVisible(resource.isError)
            listView.setVisible(resource.hasData())

            when {
                resource.isLoading -> {
                    progressView.setText(Strings.get("Please wait..."))
                }

                resource.isError -> {
                    messageView.text = resource.error ?: Strings.get("Error")
                    retryButton.text = Strings.get("Retry")
                    // The click handler is reassigned on every error emission, and refresh feeds
                    // its new result back through this same observer.
                    retryButton.setOnClickListener { viewModel.refresh() }
                }

                resource.hasData() -> {
                    showCommenters(checkNotNull(resource.data))
                }
            }
        }
    }

    private class CommentersAdapter(initialCommenters: List<Commenter>) :
        RecyclerView.Adapter<CommenterViewHolder>() {
        var commenters: List<Commenter> = initialCommenters
        private var unblockListener: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = parent.inflater.inflate(R.layout.commenter_list_item, parent, false)
            return CommenterViewHolder(view).also { it.setOnUnblockListener(unblockListener) }
        }

        override fun getItemCount(): Int {
            return commenters.size
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            // position indexes commenters directly; showCommenters keeps it in step with
            // getItemCount by replacing the list before notifying.
            holder.bind(commenters[position])
        }

        fun setOnUnblockListener(listener: ((Int) -> Unit)?) {
            unblockListener = listener
        }
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var unblockListener: ((Int) -> Unit)? = null

        fun bind(commenter: Commenter) {
            nameView.text = commenter.name
            // While a commenter is processing, its button is inactive and its spinner is shown,
            // which blocks repeated unblock clicks.
            unblockButton.setActive(!commenter.processing)
            unblockButton.text = Strings.get("Unblock")
            unblockButton.setOnClickListener {
                // The position is read at click time, not captured at bind, so after a row above
                // is removed the click reports the current index; clicks during removal give
                // NO_POSITION and are dropped.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    unblockListener?.invoke(bindingAdapterPosition)
                }
            }
            progressView.setVisible(commenter.processing)
        }

        fun setOnUnblockListener(listener: ((Int) -> Unit)?) {
            unblockListener = listener
        }

        /**
         * These views are looked up with findViewById on every access instead of being cached.
         */
        private val unblockButton: Button
            get() = itemView.findViewById(R.id.button)

        private val nameView: TextView
            get() = itemView.findViewById(R.id.text)

        private val progressView: View
            get() = itemView.findViewById(R.id.progress)
    }


    /**
     * The cast is only valid once onHostCreate has installed a CommentersAdapter.
     */
    private val commentersAdapter: CommentersAdapter
        get() = checkNotNull(listView.adapter) as CommentersAdapter

    private val messageView: TextView
        get() = retrySection.findViewById(R.id.message)
    private val listView: RecyclerView
        get() = findViewById(R.id.list)
    private val progressView: ProgressView
        get() = findViewById(R.id.progress)
    private val retryButton: Button
        get() = retrySection.findViewById(R.id.button)
    private val retrySection: View
        get() = findViewById(R.id.retry)

}
