/*
 * Builds the sound options page: a button that plays a sample move sound, and a victory sound
 * picker. The picker offers "no sound", the bundled applause and each titled audio file found in
 * the external and internal media stores. The scanned list is collected and sorted once in init,
 * and picker indices map onto it with an offset of two. A choice writes the victory flag and
 * filename to settings. The test button plays the saved sound through the single MediaPlayer in
 * player, which stopPlayer releases.
 */
package com.telsafen.android.ui.options

import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageButton
import android.widget.TextView
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import java.util.Vector

class SoundPage(activity: GameActivity) : GameActivityPage(activity, R.layout.options_sound, R.string.sound_options_group, R.drawable.icon_sound),
	OnClickListener, Dialog.OnItemClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener {

	/**
	 * Victory test button; it is disabled while no sound is chosen and its icon toggles between
	 * play and pause.
	 */
	private val victoryPlay: ImageButton
	/**
	 * Scanned media entries, sorted by title then filename; picker index i >= 2 refers to sounds[i
	 * - 2].
	 */
	private val sounds: Vector<SoundElement> = Vector()
	/**
	 * Index of the selected choice as shown in the picker dialog.
	 */
	private var currentSound: Int
	/**
	 * Non-null only while a victory sound test is preparing or playing.
	 */
	private var player: MediaPlayer? = null

	override val menu get() = OptionsMainPage.getOptionsPageMenu(activity)

	init {
		val view = pageView
		(view.findViewById(R.id.OptionsSound_TestLevel) as ImageButton?)?.apply {
			setImageResource(android.R.drawable.ic_media_play)
			setOnClickListener(PlayLevel())
		}

		victoryPlay = (view.findViewById(R.id.OptionsSound_TestVictory) as ImageButton).apply {
			setImageResource(android.R.drawable.ic_media_play)
			setOnClickListener(PlayVictory())
		}

		scanAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
		scanAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
		// Sorting after both scans interleaves the two stores by title; entries found in both
		// stores are kept twice.
		sounds.sort()

		// Choice indices: 0 - no sound, 1 - default sound, 2.. - scanned sounds
		val victoryText = view.findViewById(R.id.OptionsSound_Victory) as TextView?
		if (!activity.settings[Flag.VICTORY_SOUND]) {
			currentSound = 0
			victoryText?.setText(R.string.no_sound)
			victoryPlay.isEnabled = false
		} else {
			val savedFilename = activity.settings[TextKey.SELECT_VICTORY_SOUND] ?: ""
			// The loop counts up from the first scanned index once per non-matching entry, so a
			// saved file matching sounds[1] leaves currentSound at 3.
			currentSound = 2
			if (savedFilename.isNotEmpty()) {
				var exist = false
				for (element in sounds) {
					if (element.filename == savedFilename) {
						exist = true
						victoryText?.text = element.title
						break
					}
					currentSound++
				}
				// A saved file that is no longer in either media store falls back to the default
				// applause choice.
				if (!exist) {
					currentSound = 1
					victoryText?.setText(R.string.default_victory_sound)
				}
			} else {
				currentSound = 1
				victoryText?.setText(R.string.default_victory_sound)
			}
			victoryPlay.isEnabled = true
		}

		(view.findViewById(R.id.OptionsSound_VictoryLayout) as View?)?.setOnClickListener(this)
	}

	override fun applyTheme() {
		super.applyTheme()
		val color = activity.uiTheme.textColor
		pageView.apply {
			for (id in intArrayOf(R.id.OptionsSound_VictoryLabel, R.id.OptionsSound_LevelLabel,
				R.id.OptionsSound_Victory))
				this.findViewById<TextView>(id)?.setTextColor(color)
		}
	}

	/**
	 * Adds one entry for each row that has both a title and a file path and skips rows missing
	 * either. Any query failure, such as no permission to read media, is logged and keeps whatever
	 * rows were already added.
	 */
	private fun scanAudio(uri: Uri) {
		try {
			activity.contentResolver.query(uri,
				arrayOf(MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA), null, null,
				MediaStore.Audio.AudioColumns.TITLE + " ASC")?.use { cursor ->
				if (cursor.moveToFirst()) {
					val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)
					val titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
					do {
						val title = cursor.getString(titleIndex) ?: continue
						val filename = cursor.getString(dataIndex) ?: continue
						sounds.add(SoundElement(title, filename))
					} while (cursor.moveToNext())
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}
	}

	/**
	 * Returning true marks the error as handled, so the completion callback is not also invoked
	 * for it.
	 */
	override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
		stopPlayer()
		return true
	}

	override fun onCompletion(player: MediaPlayer) {
		stopPlayer()
	}

	override fun onPrepared(player: MediaPlayer) {
		player.start()
	}

	/**
	 * Clearing the field before stopping makes repeated calls no-ops and lets the test button
	 * start a fresh player next time. stop throws IllegalStateException when the player is not yet
	 * prepared or started, so that is logged and release still runs.
	 */
	private fun stopPlayer() {
		val p = player
		if (p != null) {
			player = null
			try {
				p.stop()
			} catch (ex: IllegalStateException) {
				ex.printStackTrace()
			}

			p.reset()
			p.release()
		}

		victoryPlay.setImageResource(android.R.drawable.ic_media_play)
	}

	/**
	 * Any running test is stopped before the picker opens, so playback does not continue behind
	 * the dialog.
	 */
	override fun onClick(v: View) {
		stopPlayer()

		val items = Vector<String>()
		items.add(activity.getString(R.string.no_sound))
		items.add(activity.getString(R.string.default_victory_sound))
		for (sound in sounds)
			items.add(sound.title)

		Dialog.showSingleChoiceItems(
			activity,
			R.string.victory_sound,
			items.toTypedArray<CharSequence>(),
			currentSound,
			this
		)
	}

	/**
	 * Choice 0 only clears the victory flag and leaves any saved filename in place. Choice 1
	 * clears the filename, so the test button plays the bundled applause.
	 */
	override fun onDialogItemClicked(index: Int) {
		val settings = activity.settings
		val text = pageView.findViewById(R.id.OptionsSound_Victory) as TextView?
		currentSound = index

		val allow = when (index) {
			0 -> {
				text?.setText(R.string.no_sound)
				false
			}
			1 -> {
				settings[TextKey.SELECT_VICTORY_SOUND] = null
				text?.setText(R.string.default_victory_sound)
				true
			}
			else -> {
				// Uses the same offset as the picker list, so index 4 selects sounds[2].
				val element = sounds[index - 2]
				settings[TextKey.SELECT_VICTORY_SOUND] = element.filename
				text?.text = element.title
				true
			}
		}

		settings[Flag.VICTORY_SOUND] = allow
		victoryPlay.apply { this.isEnabled = allow }
	}


	private inner class PlayLevel : OnClickListener {
		override fun onClick(v: View) {
			activity.moveSound?.play(2)
		}
	}

	/**
	 * Works as a toggle: a press while a player exists stops it, otherwise a new player is started
	 * for the saved sound.
	 */
	private inner class PlayVictory : OnClickListener {
		override fun onClick(v: View) {
			if (null != player)
				stopPlayer()
			else try {
				victoryPlay.setImageResource(android.R.drawable.ic_media_pause)
				val sound = activity.settings[TextKey.SELECT_VICTORY_SOUND] ?: ""
				val p: MediaPlayer
				// An empty or absent filename means the default choice, which is played from the
				// bundled raw resource.
				if (sound.isEmpty()) {
					p = MediaPlayer.create(activity, R.raw.applause)
					p.setOnPreparedListener(this@SoundPage)
					p.setOnCompletionListener(this@SoundPage)
					p.setOnErrorListener(this@SoundPage)
					// create() returns the player already prepared, so onPrepared never fires for it.
					p.start()
				} else {
					p = MediaPlayer()
					player = p
					p.setOnPreparedListener(this@SoundPage)
					p.setOnCompletionListener(this@SoundPage)
					p.setOnErrorListener(this@SoundPage)
					p.setDataSource(sound)
					// Preparation runs asynchronously and playback begins in onPrepared once
					// loading finishes.
					p.prepareAsync()
				}

				player = p
			} catch (ex: Exception) {
				// On any setup failure the partly built player is released and the icon is reset
				// to play.
				ex.printStackTrace()
				stopPlayer()
			}

		}
	}

	/**
	 * Titles are compared first and filenames only break ties, so equal titles from different
	 * files still have a fixed order.
	 */
	private class SoundElement(title: String?, val filename: String) : Comparable<SoundElement> {

		val title: String = title ?: filename

		override operator fun compareTo(other: SoundElement): Int {
			val t = title.compareTo(other.title)
			return if (t == 0) filename.compareTo(other.filename) else t
		}
	}
}
