/*
 * Turns the loaded showcase model into CategoryViewItem groups of LandscapeViewItem entries and
 * publishes them through resultSignal as a Resource that goes from loading to success or error.
 * loadMore drives the flow: it waits for a showcase load that is already running, reuses a model
 * already in memory, or reads the database first. Each path ends in onUpdateTaskFinished or a
 * prepare-results task. That task builds and sorts the group items in doRun, then in doFinish
 * filters each landscape and refreshes its flags against LandscapeInfoCollection before storing
 * and publishing the list. A license listener registered at construction reloads when the
 * unlimited flag flips, and dispose removes it.
 */
package app.landscape.source

import app.core2.CrashReporter
import app.core2.logDebug
import app.core2.nowMillis
import app.core2.writeLog
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import app.state3.Resource
import i18n.Strings
import app.util2.MiscHelper
import rs.lib.mp.event.EventState
import rs.lib.mp.task.CoroutineTask
import app.core2.getTaskScheduler
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseViewItemRepository: LandscapeRepository2 {

    /**
     * Snapshot of the unlimited flag. onLicenseChange compares against it so that only a real flip
     * starts a reload, and buildGroupItem reads it to unlock every landscape.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    /**
     * The last published list. doFinish of the prepare task replaces it, and onUpdateTaskFinished
     * empties it when the showcase has loaded.
     */
    private var items: List<CategoryViewItem> = ArrayList()

    /**
     * Starts idle. loadMore sets it to loading, and only doFinish (success) or
     * onUpdateTaskFinished (error) move it on, so loadMore calls made while it is loading return
     * early.
     */
    val resultSignal = EventState<Resource<List<CategoryViewItem>>>(Resource.idle())
    /**
     * Kept in a field so that dispose removes the same listener instance that init adds.
     */
    private val licenseListener = { _: Any? -> onLicenseChange() }

    init {
        YoModel.licenseManager.onChange.add(licenseListener)
    }

    /**
     * Maps one GroupModel to a category item whose id is the group id as text, with one
     * LandscapeViewItem per server landscape in server order. A group counts as new only if its
     * local flag is set and its local timestamp is younger than the threshold. For example, a
     * timestamp two days old gives an age of 172,800,000 ms, which is below 1,209,600,000, so that
     * age is kept on the item.
     */
    private fun buildGroupItem(groupModel: GroupModel): CategoryViewItem {
        val categoryId = groupModel.groupId.toString()
        val serverGroupModel = groupModel.serverModel
        val localGroupModel = groupModel.localModel
        val groupItem = CategoryViewItem(categoryId, Strings.orEmpty(serverGroupModel.name))
        groupItem.isServerCategory = true
        groupItem.isPremium = serverGroupModel.isPremium
        val age = nowMillis() - localGroupModel.timestamp
        val isNew = age < getNewThreshold() && localGroupModel.isNew
        groupItem.isNew = isNew
        if (isNew) {
            groupItem.age = age
        }
        val landscapeItems = ArrayList<LandscapeViewItem>()
        val isLandscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
        for (k in 0..<serverGroupModel.landscapes.size) {
            val showcaseLandscapeModel = serverGroupModel.landscapes[k]
            val item = createLandscapeItem(categoryId, showcaseLandscapeModel)
            // updateLandscapeAccess later overwrites this unlocking for every landscape that
            // survives updateCategoryLandscapes, because it resets locked before deciding.
            if (isLandscapesLockingDisabled || this.unlimited) {
                item.locked = false
            }
            landscapeItems.add(item)
        }
        groupItem.items = landscapeItems
        // The link is shown only for the group whose id is "13", the same id for which
        // createLandscapeItem copies download counts.
        groupItem.showLink = categoryId == "13"
        return groupItem
    }

    /**
     * Reloads the items when the license changes.
     */
    private fun onLicenseChange() {
        writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "onLicenseChange")
        val unlimited = YoModel.licenseManager.isUnlimited
        val hasChanged = unlimited != this.unlimited
        // Repeated change events with an unchanged unlimited value start no reload.
        if (!hasChanged) return
        this.unlimited = unlimited
        // loadMore itself returns early if a load is already in progress.
        loadMore()
    }

    /**
     * Runs once the repository's showcase load finishes. If the model is still not loaded it
     * publishes an error; otherwise it rebuilds the list with a new prepare task.
     */
    private fun onUpdateTaskFinished() {
        val ok = YoModel.showcaseRepo!!.showcaseModel.isLoaded
        writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            this.items = emptyList()
        }
        if (!ok) {
            resultSignal.setValue(Resource.error(null))
            return
        }
        createPrepareResultsTask().start()
    }

    /**
     * Builds the category items of all showcase groups, new ones first.
     * Heavy. Call only from background thread.
     * */
    private fun prepareResults(): MutableList<CategoryViewItem> {
        MiscHelper.checkNotWorkerThread()
        writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "prepareResults")
        val t0 = nowMillis()
        val showcaseModel = YoModel.showcaseRepo!!.showcaseModel
        val items = ArrayList<CategoryViewItem>(showcaseModel.groups.size)
        for (i in 0..<showcaseModel.groups.size) {
            val groupModel  = showcaseModel.groups[i]
            items.add(buildGroupItem(groupModel))
        }
        // A snapshot of the build order is taken before sorting, because compareItems needs each
        // item's original position while the list itself is being reordered.
        val originalOrderItems = items.toList()
        items.sortWith(Comparator { item1: CategoryViewItem, item2: CategoryViewItem -> compareItems(originalOrderItems, item1, item2) })
        logDebug("LandscapeOrganizer::ShowcaseViewItemRepository", "prepareResults: finished in ${nowMillis() - t0} ms")
        return items
    }

    /**
     * New items go before items that are not new, and ties keep their build order by comparing
     * indexes in the snapshot. For example, build order A (not new), B (new), C (new) sorts to B,
     * C, A.
     */
    private fun compareItems(originalOrderItems: List<CategoryViewItem>, item1: CategoryViewItem, item2: CategoryViewItem): Int {
        return if (item1.isNew && !item2.isNew) -1
        else if (!item1.isNew && item2.isNew) 1
        else originalOrderItems.indexOf(item1) - originalOrderItems.indexOf(item2)
    }

    /**
     * Updates landscape items with the current values from [LandscapeInfoCollection].
     * Removes landscape items that do not have [LandscapeInfo] or its server info.
     * */
    private fun updateCategoryLandscapes(itemList: List<CategoryViewItem>): List<CategoryViewItem> {
        MiscHelper.flushCache()
        val t0 = nowMillis()
        // Each kind of missing data goes to CrashReporter at most once per call, but every
        // affected item is still dropped.
        var missingLandscapeInfoReported = false
        var missingServerInfoReported = false
        for (groupItem in itemList) {
            // Relies on every group item having a list, which buildGroupItem always sets.
            val items = groupItem.items!!
            val nextItems = ArrayList<LandscapeViewItem>()
            for (item in items) {
                var ok = true
                val landscapeInfo = LandscapeInfoCollection.get(item.photoUrl)
                if (landscapeInfo == null) {
                    if (!missingLandscapeInfoReported) {
                        val e = RuntimeException("LandscapeInfo missing for ${item.photoUrl}")
                        CrashReporter.logException(e)
                        missingLandscapeInfoReported = true
                    }
                    ok = false
                } else {
                    if (landscapeInfo.serverInfo != null) {
                        var isRecent = false
                        // Inside a new group no landscape gets its own NEW mark. In an older group
                        // a landscape is new only if its info timestamp is under the threshold and
                        // its info is flagged new: 3 days old and flagged gives true, 20 days old
                        // gives false.
                        if (!groupItem.isNew) {
                            isRecent = nowMillis() - landscapeInfo.timestamp < getNewThreshold()
                        }
                        item.isNew = isRecent
                        if (isRecent) {
                            item.isNew = landscapeInfo.isNew
                        }
                        updateLandscapeAccess(item)
                    } else {
                        if (!missingServerInfoReported) {
                            val e = RuntimeException("ServerInfo missing for ${item.photoUrl}")
                            CrashReporter.logException(e)
                            missingServerInfoReported = true
                        }
                        ok = false
                    }
                }
                if (ok) {
                    nextItems.add(item)
                }
            }
            // The filtered copy replaces the group's list, so only landscapes that have both info
            // and server info reach the published result.
            groupItem.items = nextItems.toMutableList()
        }
        logDebug("LandscapeOrganizer::ShowcaseViewItemRepository", "updateCategoryLandscapes: finished in ${nowMillis() - t0} ms")
        // Returns the same list object it was given, changed in place.
        return itemList
    }

    /**
     * Updates landscape access flags correctly determining free landscapes and premium landscapes
     */
    private fun updateLandscapeAccess(item: LandscapeViewItem) {
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(item.photoUrl))
        val serverInfo = checkNotNull(landscapeInfo.serverInfo)
        // Every call starts from unlocked, so a license that is not free always leaves the item
        // unlocked, whatever buildGroupItem set.
        var locked = false
        item.locked = locked
        val isLandscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
        if (YoModel.licenseManager.isFree) {
            locked = serverInfo.isPremium && !isLandscapesLockingDisabled
            item.locked = locked
            // A locked premium landscape in trial mode is marked as trial and shown unlocked.
            // isTrial is written only on this path, so other items keep their previous value.
            if (locked) {
                val trial = landscapeInfo.isTrialMode
                item.isTrial = trial
                if (trial) {
                    item.locked = false
                }
            }
        }
    }

    /**
     * Appends the published groups to the caller's list and returns that same list. If the current
     * value reports no data, a reload starts only when isSuccess is true; otherwise nothing
     * starts.
     */
    override fun composeItemList(itemList: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "composeItemList")
        if (resultSignal.getValue().hasData()) {
            val dataList = resultSignal.getValue().data
            if (dataList != null) {
                for (item in dataList) {
                    itemList.add(item)
                }
            }
        } else {
            if (resultSignal.getValue().isSuccess) {
                loadMore()
            }
        }
        return itemList
    }

    /**
     * Pairs with init: the listener removed here is the one registered there.
     */
    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        resultSignal.dispose()
    }

    /**
     * Prepares the items from the loaded showcase, reading it from the database
     * or waiting for the running showcase load first when needed.
     * Publishes the result through [resultSignal].
     */
    fun loadMore() {
        writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore:")
        MiscHelper.flushCache()
        // Guards against overlapping loads. The loading value set just below stays until a success
        // or an error is published.
        if (resultSignal.getValue().isLoading) {
            writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: Already loading")
            return
        }
        resultSignal.setValue(Resource.loading())
        val repository = checkNotNull(YoModel.showcaseRepo)
        // A showcase load is already running, so this waits for it to end instead of starting
        // another.
        if (repository.isShowcaseLoading) {
            writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
            repository.onShowcaseLoadFinished.once { onUpdateTaskFinished() }
            return
        }
        // The model is already in memory, so results are published from it at once, and the
        // repository is asked to load the showcase again after that task finishes.
        if (repository.showcaseModel.isLoaded) {
            writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.once { repository.requestLoadShowcaseTask() }
            task.start()
        } else {
            writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: loading showcase from DB")
            // The handler is attached before readShowcaseDatabase is called, so even a read that
            // finishes at once reaches it.
            repository.onReadShowcaseFinished.once { _ ->
                if (repository.showcaseModel.isLoaded) {
                    writeLog("LandscapeOrganizer::ShowcaseViewItemRepository","loadMore: preparing result from cache")
                    val task = createPrepareResultsTask()
                    task.onFinishSignal.once { _ ->
                        repository.requestLoadShowcaseTask()
                        repository.onShowcaseLoadFinished.once { onUpdateTaskFinished() }
                    }
                    task.start()
                } else {
                    writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
                    repository.requestLoadShowcaseTask()
                    repository.onShowcaseLoadFinished.once { onUpdateTaskFinished() }
                }
            }
            repository.readShowcaseDatabase()
        }
    }

    /**
     * Writes the NEW flag of the category item to its group model and marks the group as notified.
     * */
    fun updateItemState(item: CategoryViewItem) {
        MiscHelper.flushCache()
        val showcaseModel = YoModel.showcaseRepo!!.showcaseModel
        try {
            // Category ids that are not numeric, such as "create_landscape" or "current" from the
            // providers, throw NumberFormatException, which is caught and only printed.
            val groupId = Integer.parseInt(item.id)
            // An id with no matching group returns without writing anything.
            val groupModel = showcaseModel.groups.firstOrNull { it.groupId == groupId.toLong() } ?: return
            groupModel.localModel.isNew = item.isNew
            groupModel.localModel.isNotified = true
            // Saves the changed group without waiting for the write to finish.
            YoModel.showcaseRepo!!.writeGroupAsync(groupModel)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * 14 × 86,400,000 ms = 1,209,600,000 ms, used for both the group and the landscape NEW checks.
     */
    private fun getNewThreshold(): Long {
        return 14 * 86400_000L // 14 days
    }

    /**
     * Recomputes the lock and trial flags of one item from the current license and
     * LandscapeInfoCollection. The landscape's info and server info must exist, or checkNotNull
     * throws.
     */
    fun refreshItemAccess(item: LandscapeViewItem) {
        updateLandscapeAccess(item)
    }

    /**
     * The task's doRun gathers prepareResults into the task's own list. Its doFinish filters that
     * list, stores it in the repository and publishes it as success.
     */
    private fun createPrepareResultsTask(): Task2 {
        val task = object: CoroutineTask(getTaskScheduler()) {

            private val resultItems = ArrayList<CategoryViewItem>()

            val items: MutableList<CategoryViewItem>
                get() = resultItems

            override fun doRun() {
                val list = items
                list.clear()
                list.addAll(this@ShowcaseViewItemRepository.prepareResults())
            }

            override fun doFinish(e: TaskEvent) {
                // Filtering and access flags are applied after the build. The resulting list is
                // both kept in items and sent through resultSignal.
                val list = updateCategoryLandscapes(items)
                writeLog("LandscapeOrganizer::ShowcaseViewItemRepository", "createPrepareResultsTask: finished. Item count ${list.size}")
                this@ShowcaseViewItemRepository.items = list
                this@ShowcaseViewItemRepository.resultSignal.setValue(Resource.success(list))
            }
        }
        return task
    }

    companion object {
        /**
         * Builds the view item for one showcase landscape. Its photoUrl, derived from the
         * landscape id, is the key later used to look the landscape up in LandscapeInfoCollection.
         */
        fun createLandscapeItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val landscapeId = landscapeModel.id.toString()
            val photoUrl = LandscapeServer.resolveFenneRenUrl(landscapeId)
            val item = LandscapeViewItem(category, photoUrl)
            item.shortId = landscapeId
            item.name = landscapeModel.name
            // Premium is always false on the item. updateLandscapeAccess decides access for
            // premium landscapes from serverInfo.isPremium instead.
            item.isPremium = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)
            // Download counts are copied only for category "13", the group that buildGroupItem
            // gives a link.
            if ("13".equals(category, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            return item
        }
    }
}
