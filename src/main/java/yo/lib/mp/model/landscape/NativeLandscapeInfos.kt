/*
 * Registers a fixed set of built-in landscapes, each described by an embedded text block, into
 * LandscapeInfoCollection. load walks DESCRIPTIONS in array order and hands each entry's text to
 * NativeLandscapeDescription.createInfo. It then overrides the trial settings on the info for two
 * ids before putting it, and holds one id back unless Config.logEnabled is true. The object keeps
 * no state beyond its constant and the private array, so load does not remember earlier calls and
 * each call builds and puts new info objects.
 */
package yo.lib.mp.model.landscape

import app.core2.Config

/**
 * As a Kotlin object, the array is built once, on first access, and shared by every load call. In
 * the portrait blocks, pivot y equals the height except in Village2 (780 against a height of 960),
 * and pivot x is half the width except in Village and Village2 (420 against 960).
 */
object NativeLandscapeInfos {
    /**
     * This is a compile-time constant, so Kotlin callers get the text inlined. It is a relative
     * path with no leading slash and is not read by load.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"
    /**
     * There are eleven descriptions, each a single string in a loose JSON-like syntax. Keys are
     * mostly unquoted, numbers are quoted strings such as width:"960", and the about values hold
     * literal line breaks inside their quotes. Every entry has name, type, id, width and height.
     * All but Sky also give horizonLevel and a portrait block, and only Village2 and Ocean add a
     * landscape block. Only Ocean switches to quoted keys and bare numbers, in its water,
     * propertiesUi and surpriseMenuUi parts. Pagoda's id does not end in its name, so match
     * entries by id.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            "{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n" +
                "   width:\"960\", height:\"960\", horizonLevel:\"785\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"420\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"540\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "about:\"(C) Bluecrest Games\nArt: Mark Stone\nProgramming: John Carter\"\n}"
        ),
        NativeLandscapeDescription(
            "{\n" +
                "    name:\"Village2\", \n" +
                "    type:\"plugin\", \n" +
                "    id:\"com.yowindow.village2\",\n" +
                "    width:\"960\", \n" +
                "    height:\"960\", \n" +
                "    horizonLevel:\"602\",\n" +
                "    yMinPan:\"780\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"420\",\n" +
                "\t\t\ty:\"780\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"500\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "    landscape:{\n" +
                "\t\tpivot: {\n" +
                "\t\t\tx: \"420\",\n" +
                "            y: \"760\"\n" +
                "        },\n" +
                "        undisclosedSize: {\n" +
                "            width:\"960\",\n" +
                "            height:\"0\"\n" +
                "        }\n" +
                "    },\n" +
                "about:\"(C) Bluecrest Games\nArt: Mark Stone, Laura Hill\nProgramming: John Carter\"\n}"
        ),
        NativeLandscapeDescription(
            "{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n" +
                "   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n" +
                "   hudConflictLevel : \"731\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Nina Brooks, Mark Stone, Oscar Field\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"600\",\n" +
                "\t\t\ty:\"1200\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n" +
                "   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n" +
                "   hudConflictLevel : \"731\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Art: Clara Wood, Victor J. Lane\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"600\",\n" +
                "\t\t\ty:\"1200\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Station\", type: \"plugin\", id: \"com.yowindow.station\",\n" +
                "   width: \"1200\", height: \"1200\", horizonLevel: \"860\",\n" +
                "   hudConflictLevel : \"740\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Clara Wood, Victor J. Lane\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"600\",\n" +
                "\t\t\ty:\"1200\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n" +
                "   width: \"960\", height: \"960\", horizonLevel: \"750\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Mark Stone, Peter Moss\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" +
                "    width: \"960\", height: \"960\", horizonLevel: \"715\",\n" +
                "    about: \"(C) Bluecrest Games\nArt: Peter Moss, Mark Stone\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n" +
                "   width: \"960\", height: \"960\", horizonLevel: \"806\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Nina Brooks, Mark Stone\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" +
                "   width: \"960\", height: \"960\", horizonLevel: \"795\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Nina Brooks, Mark Stone\nProgramming: John Carter\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"
        ),
        NativeLandscapeDescription(
            "\n" +
                "{\n" +
                "    name:\"Ocean\", \n" +
                "    type:\"plugin\", \n" +
                "    id:\"com.yowindow.ocean\",\n" +
                "    width:\"960\", \n" +
                "    height:\"200\", \n" +
                "    horizonLevel:\"0\",\n" +
                "    yMaxPan:\"150\",\n" +
                "    about:\"(C) Bluecrest Games\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"200\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"400\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "\tlandscape:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"200\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"960\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "    \"water\": {\n" +
                "        \"type\": \"ocean\",\n" +
                "        \"horizonLevel\": 0,\n" +
                "        \"cameraAltitudeMeters\": 10,\n" +
                "        \"cameraFieldOfViewDegrees\": 70,\n" +
                "        \"reflectionShift\": 0.0,\n" +
                "        \"oceanFlowDirectionDegrees\" : 0,\n" +
                "        \"color\":\"#0d6ea6\"\n" +
                "    },\n" +
                "    \"propertiesUi\": [\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"fishAndShips\",\n" +
                "            \"label\": \"Fish and ships\",\n" +
                "            \"default\": \"true\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"sand\",\n" +
                "            \"label\": \"Sand\",\n" +
                "            \"default\": \"true\"\n" +
                "        }\n" +
                "        ,\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"ice\",\n" +
                "            \"label\": \"Ice\",\n" +
                "            \"default\": \"false\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"surpriseMenuUi\": [\n" +
                "        {\n" +
                "            \"id\": \"titanic\",\n" +
                "            \"label\": \"Titanic\",\n" +
                "            \"emoji\": \"\uD83D\uDEF3\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"yellowSubmarine\",\n" +
                "            \"label\": \"Yellow submarine\",\n" +
                "            \"emoji\": \"\uD83C\uDF3C\"\n" +
                "        }\n" +
                "    ]\n" +
                "    \n" +
                "}"
        ),
        NativeLandscapeDescription(
            "{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
                "   width: \"1280\", height: \"1280\",\n" +
                "   about: \"(C) Bluecrest Games\nArt: Mark Stone\nProgramming: John Carter\"\n" +
                "}"
        )
    )

    /**
     * There is no done flag, so a repeated call creates and puts a fresh set of info objects for
     * the same ids.
     */
    fun load() {
        // Array order decides put order: Village is put first and Sky last.
        for (nativeLandscapeDescription in DESCRIPTIONS) {
            // The id compared below is read from the info built out of the text, so a change to an
            // id string in DESCRIPTIONS must be matched in these checks.
            val info = nativeLandscapeDescription.createInfo()
            // Station gets a trial counter of 7 and a non-rewarded trial. These assignments run
            // after createInfo and replace whatever it set, since the text itself holds neither
            // value.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // Ocean gets the same override as Station. The two checks are independent, and no
            // other entry gets trial settings here.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // Village2 is put only when Config.logEnabled is true, while every other id is always
            // put. With logging off, ten of the eleven descriptions reach the collection; with it
            // on, all eleven do.
            if (info.id != "com.yowindow.village2" || Config.logEnabled) {
                // The put happens after the trial overrides, so the registered info already
                // carries them.
                LandscapeInfoCollection.put(info)
            }
        }
    }
}
