/*
 * Provides a volume slider preference that previews a bundled rain sound while the user drags it.
 * Slider progress is divided by 100 to set the AudioSoundManager volume, and the clip is built
 * lazily on top of that manager, so both are created on first use. The chosen progress is kept in
 * savedProgress while no slider is bound and is carried over when the row is rebound. The volume
 * is saved when the preference is detached, and only if a preview ran.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.sound.PlayableClip
import i18n.Strings
import app.sound.SoundHandle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.sound.AudioSoundManager
import theme.obtainThemeStyledAttributes
import ui.ViewUtils
import yo.app.R

class SoundPreference : Preference {
  /**
   * Created on first access from the preference's context; the clip provider reads it, so the
   * manager exists whenever the clip does.
   */
  private val volumeController: AudioSoundManager by lazy(VolumeControllerProvider(this))

  private val soundPlayer: PlayableClip by lazy(SoundPlayerProvider(this))

  private var seekBar: SeekBar? = null

  private var nameView: TextView? = null

  private var dirty = false

  // This is how we preview the sound.
  private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
      refreshVolume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
      soundPlayer.play()
      startPreview()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
      soundPlayer.stop()
    }
  }

  // Stops the sound when an event arrives.
  private val soundEventListener = object : EventListener<Event> {
    override fun onEvent(e: Event) {
      soundPlayer.stop()
    }
  }

  constructor(context: Context) : super(context)

  constructor(context: Context, attr: AttributeSet?) : super(context, attr)

  private fun refreshVolume() {
    val seekBar = checkNotNull(seekBar)
    // Divides progress by 100, so progress 50 gives volume 0.5.
    val volume = seekBar.progress / 100f
    volumeController.volume = volume
  }

  private fun startPreview() {
    // Marks the volume as changed so stopPreview will save it.
    dirty = true
    refreshVolume()
    this.soundPlayer.setVolume(1.2f)
    this.soundPlayer.play()
  }

  fun stopPreview() {
    if (dirty) volumeController.save()
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val itemView = holder.itemView

    // Keep the progress of the previous slider and detach it.
    val seekBar = this.seekBar
    if (seekBar != null) {
      savedProgress = seekBar.getProgress()
      // Removing the listener keeps the previous slider from driving the volume through this
      // preference after rebinding.
      seekBar.setOnSeekBarChangeListener(null)
    }

    // bind saved progress to the slider
    val element = itemView.findViewById<SeekBar>(R.id.seekBar)
    element!!.setProgress(savedProgress)
    element.setOnSeekBarChangeListener(seekBarListener)

    // onPreviewKey returns false, so key events are never consumed and the slider keeps its
    // default key handling.
    element.setOnKeyListener { view: View, keyCode: Int, event: KeyEvent ->
      onPreviewKey(
        view,
        keyCode,
        event
      )
    }
    this.seekBar = element

    // On Android 12+ the sound name uses the accent color.
    val soundNameElement = itemView.findViewById<TextView>(R.id.soundName)
    soundNameElement.setText(Strings.get("Sound"))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      soundNameElement.setTextColor(
        obtainThemeStyledAttributes(
          context,
          android.R.style.Theme_DeviceDefault_DayNight,
          intArrayOf(android.R.attr.colorAccent)
        ).color
      )
    }
    ViewUtils.setSelectable(soundNameElement, false)
    this.nameView = soundNameElement
  }

  /**
   * Sets progress both on the settings and on the slider.
   */
  fun setProgress(progress: Int) {
    setSavedProgress(progress)
    val seekBar = this.seekBar ?: return
    // Equal values return early with no preview; otherwise setProgress fires onProgressChanged,
    // and startPreview plays the clip at the new volume.
    if (seekBar.progress == progress) return
    seekBar.setProgress(progress)
    startPreview()
  }

  private var savedProgress = 0

  /**
   * Sets progress in settings but not on the slider.
   */
  fun setSavedProgress(progress: Int) {
    if (savedProgress == progress) return
    savedProgress = progress
  }

  override fun onDetached() {
    super.onDetached()
    stopPreview()
  }

  val progress: Int
    get() = this.seekBar?.getProgress() ?: savedProgress

  companion object {
    private fun onPreviewKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
      return false
    }
  }

  private class SoundPlayerProvider(private val preference: SoundPreference) :
    Function0<PlayableClip> {
    override fun invoke(): PlayableClip {
      return SoundHandle.create(
        preference.volumeController,
        "yolib/rain_universal1.ogg"
      )
    }
  }

  private class VolumeControllerProvider(private val preference: SoundPreference) :
    Function0<AudioSoundManager> {
    override fun invoke(): AudioSoundManager {
      return AudioSoundManager(preference.context, "sound")
    }
  }
}
