package presenter

import android.app.Activity

/**
 * Plain stand-in for the sign-in presenter of an activity (sign-in is not rebuilt).
 */
class Presenter(val activity: Activity)
