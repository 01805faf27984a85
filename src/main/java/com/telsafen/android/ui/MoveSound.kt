/*
 * Plays short take, drop and move sounds on a background thread that owns a SoundPool. play
 * records the sound index and volume, starts the thread on first use, and afterwards only sets
 * pending and notifies soundSync. The thread plays the current soundNumber, waits for pending, and
 * loops until thread becomes null. destroy clears thread and wakes the loop, which then unloads
 * every sample and releases the pool.
 */
package com.telsafen.android.ui

import android.content.Context
import android.content.res.Resources
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R

class MoveSound private constructor(private val activity: GameActivity) : Runnable {
    private val audioManager: AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds one sample id for each entry of SOUND_RES_ID, indexed by TAKE_SOUND, DROP_SOUND and
     * MOVE_SOUND.
     */
    private val sampleId = IntArray(SOUND_RES_ID.size)
    private val soundSync = Object()
    private var soundNumber = -1
    private var volume = 0F
    private var thread: Thread? = null
    /**
     * Set under soundSync to wake the thread and cleared by the thread once it wakes, so a notify
     * that comes before the wait is not lost.
     */
    private var pending = false

    fun destroy() {
        // Clearing thread before the wake-up ends the run loop at its next check.
        if (thread != null) {
            thread = null
            synchronized(soundSync) {
                pending = true
                soundSync.notify()
            }
        }
    }

    override fun run() {
        val audioAttributesBuilder = AudioAttributes.Builder()
        audioAttributesBuilder.setContentType(
            AudioAttributes.CONTENT_TYPE_MUSIC
        )
        val poolBuilder = SoundPool.Builder()
        poolBuilder.setMaxStreams(10)
        poolBuilder.setAudioAttributes(audioAttributesBuilder.build())
        val soundPool = poolBuilder.build()

        try {
            for (i in SOUND_RES_ID.indices)
                sampleId[i] = soundPool.load(activity, SOUND_RES_ID[i], 1)
        } catch (ex: Resources.NotFoundException) {
            ex.printStackTrace()
            return
        }

        while (thread != null) {
            // An out-of-range index is skipped without a sound, and the thread still waits for the
            // next request.
            if (soundNumber >= 0 && soundNumber < sampleId.size) {
                try {
                    soundPool.play(sampleId[soundNumber], volume, volume, 0, 0, 1F)
                } catch (e: Exception) {
                    e.printStackTrace()
                    soundPool.unload(sampleId[soundNumber])
                    sampleId[soundNumber] =
                        soundPool.load(activity, SOUND_RES_ID[soundNumber], 1)
                }
            }
            try {
                synchronized(soundSync) {
                    while (!pending) soundSync.wait()
                    pending = false
                }
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
        }
        for (i in sampleId.indices) soundPool.unload(sampleId[i])
        soundPool.release()
        thread = null
    }

    fun play(n: Int) {
        val level = activity.settings.get(IntKey.SOUND_LEVEL)
        // Nothing plays when the level is 0 or the ringer mode is not normal, such as silent or
        // vibrate.
        if (level > 0 && audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Example: level 5 of MAX_SOUND_LEVEL 10 gives a volume of 0.5.
            volume = level.toFloat() / MAX_SOUND_LEVEL
            soundNumber = n
            // The first call creates the thread, whose run plays the recorded sound right after
            // loading; later calls only wake it.
            if (thread == null) {
                val newThread = Thread(this, "Move Sound Thread")
                newThread.start()
                thread = newThread
            } else
                synchronized(soundSync) {
                    pending = true
                    soundSync.notify()
                }
        }
    }

    companion object {
        const val MAX_SOUND_LEVEL: Int = 10
        const val DEFAULT_SOUND_LEVEL: Int = 5
        private val SOUND_RES_ID = intArrayOf(R.raw.take, R.raw.drop, R.raw.move)
        const val TAKE_SOUND: Int = 0
        const val DROP_SOUND: Int = 1
        const val MOVE_SOUND: Int = 2

        fun create(activity: GameActivity): MoveSound = MoveSound(activity)
    }
}
