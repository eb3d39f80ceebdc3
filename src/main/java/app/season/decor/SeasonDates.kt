package app.season.decor

import app.time.DateTimeUtil

/**
 * The days of the winter holidays' decorations, compared by month and day only: from the first of
 * December the garlands hang until the Epiphany (the 14th of January, the 19th in CIS countries,
 * after their Old New Year), and the snowman stands until the end of February.
 */
object SeasonDates {
    @JvmField
    val seasonStart = DateTimeUtil.makeDate(2000, 12, 1)
    @JvmField
    val garlandsEnd = DateTimeUtil.makeDate(2000, 1, 14)
    @JvmField
    val garlandsEndCis = DateTimeUtil.makeDate(2000, 1, 19)
    @JvmField
    val snowEnd = DateTimeUtil.makeDate(2000, 2, 28)
}
