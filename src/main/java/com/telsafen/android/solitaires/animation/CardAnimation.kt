/*
 * Times and drives a card animation. start() plays the move sound and works out a duration from
 * the travel distance compared with the longer screen side. It scales that duration by the
 * animation-speed setting, calls prepare() and records the time window. Each draw(canvas) call
 * passes the elapsed time to the subclass draw and asks for another redraw. Once the clock is
 * outside the window, it calls finish(), draws the final frame and posts the follow-up action.
 * fastFinish() skips the remaining frames and runs finish() and the action's fastRun at once.
 */
package com.telsafen.android.solitaires.animation

import android.graphics.Canvas

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.solitaires.Game
import com.telsafen.android.solitaires.GameAction

abstract class CardAnimation(protected val game:Game, private val nextAction:GameAction?) {
    private var startTime:Long = 0
    private var endTime:Long = 0

    fun start() {
        game.playMoveSound()

        val width:Int = game.screen.width()
        val height:Int = game.screen.height()

        val distance:Int = getDistance()
        val screenSide:Int = if (width > height) width else height

        val time:Long = 250L
        // Crossing the whole longer screen side takes 250 ms. For example, 540 px on a 1920 px
        // side gives 250*540/1920 = 70 ms. A zero-sized screen falls back to 250 ms.
        var duration = if (screenSide > 0) time * distance / screenSide else time
        // The 50 ms floor keeps short moves visible and keeps the duration that subclass draw
        // methods divide by above zero.
        if (duration < 50)
            duration = 50

        // Setting values 1 to 4 slow the animation by 2, 4, 8 or 16 times. Any other value leaves
        // the duration unchanged.
        when (game.getSettings().get(EnumKey.ANIMATION_SPEED)) {
            1 -> duration *= 2
            2 -> duration *= 4
            3 -> duration *= 8
            4 -> duration *= 16
        }

        prepare()
        startTime = System.currentTimeMillis()
        endTime = startTime + duration
        game.postRedraw()
    }

    abstract fun getDistance():Int

    abstract fun prepare()

    abstract fun resize()

    abstract fun finish()

    fun fastFinish() {
        game.needCorrect()
        finish()

        nextAction?.fastRun()
    }

    fun draw(canvas:Canvas):Boolean {
        val time:Long = System.currentTimeMillis()
        val duration:Long = endTime - startTime
        // A clock reading before startTime also ends the animation. The true result tells the
        // caller the animation is over.
        if ((time > endTime) || (time < startTime)) {
            finish()
            // The last frame is drawn with time equal to duration, so every card lands exactly on
            // its end coordinates.
            draw(canvas, duration.toInt(), duration.toInt())
            game.postRedraw()
            if (nextAction != null)
                game.post(nextAction)
            return true
        }

        draw(canvas, (time - startTime).toInt(), duration.toInt())

        game.postRedraw()
        return false
    }

    abstract fun draw(canvas:Canvas, time:Int, duration:Int)

    class Exception(message:String):java.lang.Exception(message)
}
