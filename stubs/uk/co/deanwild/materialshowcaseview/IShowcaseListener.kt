// Stand-in for MaterialShowcaseView's IShowcaseListener (uk.co.deanwild:materialshowcaseview),
// which no registry here serves: told when a showcase is shown and dismissed.
package uk.co.deanwild.materialshowcaseview

interface IShowcaseListener {
    fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView)
    fun onShowcaseDismissed(showcaseView: MaterialShowcaseView)
}
