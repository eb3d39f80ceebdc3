/*
 * Declares geoname ids of countries, regions and a few cities as top-level string constants, and
 * builds the default location and some country groupings from them. The JvmName annotation makes
 * Java see every public declaration here as a static member of LocationConstantsKt. Ids are stored
 * as bare numeric strings, and LocationId adds or strips the "gn:" prefix. The Friday–Saturday
 * weekend and left-hand traffic groups are plain arrays of these ids, and only the weekend group
 * also has a set copy.
 */
@file:JvmName("LocationConstantsKt")

package yo.lib.mp.model.location

const val ID_AFGHANISTAN = "1149361"
const val ID_ALAND_ISLANDS = "661882"
const val ID_ALBANIA = "783754"

const val ID_ALGERIA = "2589581"

const val ID_ANDORRA = "3041565"
/**
 * Private top-level constants are visible only inside this file, so code elsewhere has to repeat
 * their values as literals, as the country-code map in LocationConstants does.
 */
private const val ID_ARGENTINA = "3865483"
const val ID_ARMENIA = "174982"
const val ID_AUSTRALIA = "2077456"

const val ID_AUSTRIA = "2782113"
const val ID_AZERBAIDJAN = "587116"
const val ID_BAILWICK = "3042142"
const val ID_BELARUS = "630336"
const val ID_BELGIUM = "2802361"
const val ID_BERLIN = "2950159"
const val ID_BOSNIA = "3277605"
private const val ID_BRAZIL = "3469034"
const val ID_BULGARIA = "732800"
const val ID_CANADA = "6251999"
private const val ID_CHILE = "3895114"
private const val ID_CHINA = "1814991"
/**
 * State and city ids differ: the state of New York is "5128638" and the city is "5128581", so a
 * test against one never matches the other.
 */
const val ID_STATE_NEW_YORK = "5128638" // United States, New York, New York
const val ID_NEW_YORK = "5128581" // United States, New York, New York
const val ID_STATE_CALIFORNIA = "5332921" // United States, California Los Angeles
const val ID_LA = "5368361" // United States, California Los Angeles
const val ID_CROATIA = "3202326"
const val ID_CUBA = "3562981"
const val ID_CYPRUS = "146669"

// "Czech Republic"
const val ID_CZECHIA = "3077311"
const val ID_DENMARK = "2623032"
const val ID_EGYPT = "357994"
const val ID_ENGLAND = "6269131"
const val ID_ESTONIA = "453733"
const val ID_FAROE_ISLANDS = "2622320"
const val ID_FINLAND = "660013"

const val ID_FRANCE = "3017382"
const val ID_GEORGIA = "614540"
const val ID_GERMANY = "2921044"

const val ID_GIBRALTAR = "2411586"

const val ID_GRECE = "390903"

// "Hong Kong"
const val ID_HONG_KONG = "1819730"
const val ID_HUNGARY = "719819"
const val ID_ICELAND = "2629691"

const val ID_INDIA = "1269750"
private const val ID_IRAN = "130758"
private const val ID_IRAQ = "99237"
const val ID_IRELAND = "2963597"

const val ID_ISRAEL = "294640"
const val ID_ITALY = "3175395"

const val ID_JAPAN = "1861060"
const val ID_KAZAKHSTAN = "1522867"

const val ID_KIEV = "703448"

const val ID_KOSOVO = "831053"
const val ID_KYRGYZSTAN = "1527747"

const val ID_LATVIA = "458258"
private const val ID_LEBANON = "272103"

const val ID_LIECHTENSTEIN = "3042058"
const val ID_LITHUANIA = "597427"
const val ID_LUXEMBOURG = "2960313"

const val ID_MACEDONIA = "718075"
const val ID_MALASIA = "1733045"

const val ID_MALTA = "2562770"
private const val ID_MAROCCO = "2542007"

const val ID_MOLDOVA = "617790"
const val ID_MONACO = "2993457"
private const val ID_MONGOLIA = "2029969"
const val ID_MOSCOW = "524901"
const val ID_MONTENEGRO = "3194884"

const val ID_NETHERLANDS = "2750405"
private const val ID_NEW_ZEALAND = "2186224"

const val ID_NORWAY = "3144096"
const val ID_NORTHERN_IRELAND = "2641364"

const val ID_OSLO = "3143244"
const val ID_OXFORD = "2640729"
const val ID_PARIS = "2988507"
private const val ID_PERU = "3932488"

/**
 * ID_PETERSBURG and ID_SPB hold the same id, so either name can be used in comparisons.
 */
const val ID_PETERSBURG = "498817"

// "Philippines"
private const val ID_PHILIPPINES = "1694008"
const val ID_POLAND = "798544"

const val ID_PORTUGAL = "2264397"
const val ID_QATAR = "289688"

const val ID_ROMANIA = "798549"

const val ID_RUSSIA = "2017370"

const val ID_SAN_MARINO = "3168068"

const val ID_SAUDI_ARABIA = "102358"
const val ID_SCOTLAND = "2638360"
const val ID_SERBIA = "6290252"
const val ID_SLOVAK = "3057568"

const val ID_SLOVENIA = "3190538"
const val ID_SOUTH_AFRICA = "953987"
private const val ID_SOUTH_KOREA = "1835841"

const val ID_SPAIN = "2510769"
const val ID_SPB = "498817"
private const val ID_SRI_LANKA = "1227603"
const val ID_SVALBARD = "607072"

const val ID_SWEDEN = "2661886"
const val ID_SWITZERLAND = "2658434"
const val ID_SYDNEY = "2147714"

const val ID_TAJIKISTAN = "1220409"
const val ID_THAILAND = "1605651"
const val ID_TRINIDAD_TOBAGO = "3573591"
private const val ID_TUNISIA = "2464470"

const val ID_TURKEY = "298795"
const val ID_TURKMENISTAN = "1218197"
const val ID_UAE = "290557"
const val ID_UK = "2635167"
const val ID_UKRAINE = "690791"

const val ID_US = "6252001"
const val ID_UZBEKISTAN = "1512440"

// Vatican
const val ID_VATICAN = "3164670"

const val ID_WALES = "2634895"

/**
 * Changing this alias also changes the id and the last path segment of the Oxford JSON node below,
 * because both are built from it.
 */
const val LOCATION_ID_DEFAULT = ID_OXFORD

/**
 * This can be a const because it is joined only from literals and another const, so the whole JSON
 * text is fixed at compile time. Only "id" ("gn:" plus the default id) and the final path segment
 * follow LOCATION_ID_DEFAULT. The name, coordinates, time zone and the parent path (ID_UK, then
 * ID_ENGLAND) are fixed literals.
 */
const val OXFORD_LOCATION_INFO_NODE_STRING = "" +
        "        {\n" +
        "            \"landscape\": \"com.yowindow.village\",\n" +
        "\t\t    \"server\": {\n" +
        "                \"id\": \"gn:" + LOCATION_ID_DEFAULT + "\",\n" +
        "                \"name\": \"Oxford\",\n" +
        "                \"path\": \"2635167/6269131/" + LOCATION_ID_DEFAULT + "\",\n" +
        "                \"latitude\": \"51.75\",\n" +
        "                \"longitude\": \"-1.26\",\n" +
        "                \"e_time_zone\": \"01:00\",\n" +
        "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
        "                \"icao\": \"EGTK\",\n" +
        "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
        "            }\n" +
        "        }"

private const val ID_MEXICO = "3996063"

/**
 * Holds eight ids of countries whose weekend is Friday and Saturday, and membership tests can use
 * the set below for constant-time lookup.
 */
val FRI_SAT_WEEKEND_COUNTRIES = arrayOf(ID_ALGERIA, ID_AFGHANISTAN,
        ID_EGYPT, ID_ISRAEL,
        ID_QATAR, ID_UAE,
        ID_SAUDI_ARABIA, ID_MALASIA)

/**
 * Copied once from the array, through the spread into a list, when the file's static state is
 * initialized, so later writes to the array are not reflected. Because this is a var, reassigning
 * it replaces the set for all readers.
 */
var FRI_SAT_WEEKEND_COUNTRIES_SET = HashSet(listOf(*FRI_SAT_WEEKEND_COUNTRIES))

/**
 * No set copy exists for this group, so a membership test scans all eight entries.
 */
val LEFT_HAND_TRAFFIC_COUNTRIES = arrayOf(ID_UK, ID_INDIA, ID_JAPAN,
        ID_AUSTRALIA, ID_SOUTH_AFRICA, ID_THAILAND,
        ID_HONG_KONG, ID_IRELAND)
