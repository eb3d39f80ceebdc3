/*
 * Shared static data for goods vans: string keys for van types, loads, and tank and container
 * designs; fixed placement points; integer colour constants; and weighted randomisers that pick a
 * van type, a tank or container design, and colours or icons for some designs. String and int
 * constants are compile-time finals, while the randomisers, lists and colour arrays are built once
 * in the static initialiser, which Java runs before any getter can return them. Every getter
 * returns the stored object itself.
 */
package yo.lib.gl.town.train;

import random.WeightedRandom;

import app.util.Tuple;

import java.util.List;

import collections.ListUtils;

import rs.lib.mp.pixi.Point3;

public final class GoodsVanKt {
    static final WeightedRandom<String> vanTypeRandomiser;
    static final WeightedRandom<String> tankDesignRandomiser;
    static final WeightedRandom<String> containerDesignRandomiser;
    static final List<String> openContainerTypes;
    /**
     * The randomisers below repeat these values as literals, so renaming a constant requires
     * changing the matching literal.
     */
    public static final String TYPE_TANK = "tank";
    public static final String TYPE_OPEN_CONTAINER = "openContainer";
    public static final String TYPE_WOOD = "wood";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_BARRELS = "barrels";
    public static final String TYPE_RANDOM = "random";
    public static final String TYPE_NTV = "ntv";
    public static final String LOAD_COAL = "coal";
    public static final String LOAD_SAND = "sand";
    /**
     * The load, tank, container and ntv empty keys are all the same string, so a key only has
     * meaning together with its category.
     */
    public static final String LOAD_EMPTY = "empty";
    public static final String TANK_OIL = "oil";
    public static final String TANK_OINK = "oink";
    public static final String TANK_VEG_OIL = "vegOil";
    public static final String TANK_CHEM = "chem";
    public static final String TANK_ALCOHOL = "alcohol";
    public static final String TANK_SULFURIC = "sulfuric";
    public static final String TANK_MILK = "milk";
    public static final String TANK_WELL = "well";
    public static final String TANK_WATER = "water";
    public static final String TANK_PROPANE = "propane";
    public static final String TANK_EMPTY = "empty";
    public static final String CONTAINER_EMPTY = "empty";
    public static final String CONTAINER_HORIZON = "horizon";
    public static final String CONTAINER_CHINESE = "chinese";
    public static final String CONTAINER_GREEN = "green";
    public static final String CONTAINER_SUNRISE = "sunrise";
    public static final String CONTAINER_COLOMBOS = "colombos";
    public static final String CONTAINER_WHEAT = "wheat";
    public static final String CONTAINER_BANANAS = "bananas";
    public static final String NTV_POST = "post";
    public static final String NTV_EMPTY = "empty";
    static final Point3 COAL_POINT = new Point3(23.75F, -99.9F);
    static final Point3 SAND_POINT = new Point3(23.7F, -97.55F);
    static final Point3 OPEN_CONTAINER_POINT = new Point3(10.55F, -86.05F);
    static final Point3 CONTAINER_POINT = new Point3(45.0F, -107.0F);
    static final Point3 TANK_POINT = new Point3(11.65F, -116.25F);
    static final Point3 TANK_CENTER_POINT = new Point3(116.0F, 39.0F);
    static final Point3 FLAT_CAR_POINT = new Point3(11.65F, -47.4F);
    static final Point3 FLAT_CAR_POLES_POINT = new Point3(11.65F, -99.05F);
    static final Point3 WOOD_POINT = new Point3(49.65F, -86.1F);
    static final Point3 BARRELS_POINT = new Point3(21.55F, -73.45F);
    static final Point3 NTV_POINT = new Point3(11.65F, -98.9F);
    public static final int COLOR_BLACK = 4604218;
    public static final int COLOR_OINK_PINK = 14121634;
    public static final int COLOR_OINK_WHITE = 16777215;
    public static final int COLOR_SOFT_BLACK = 89478485;
    public static final int COLOR_WATER = 203835;
    public static final int COLOR_COAL = 2236962;
    /**
     * COLOR_OIL and COLOR_OINK_BLACK alias COLOR_BLACK, so changing COLOR_BLACK recolours both.
     */
    public static final int COLOR_OIL = COLOR_BLACK;
    public static final int COLOR_OINK_BLACK = COLOR_BLACK;
    public static final int COLOR_SAND = 10914876;
    public static final int COLOR_WOOD = 14259783;
    public static final int COLOR_CONTAINER_GREEN = 3841119;
    public static final int COLOR_BROWN = 7885888;
    public static final int COLOR_WELL = 16768107;
    public static final int COLOR_VEG_OIL = 7127808;
    public static final int COLOR_BARRELS = 9400647;
    /**
     * COLOR_FLAT_CAR likewise aliases COLOR_BROWN.
     */
    public static final int COLOR_FLAT_CAR = COLOR_BROWN;
    public static final int COLOR_BROWN_CONTAINER = 6373435;
    public static final int COLOR_CHINESE_SKY_BLUE = 5213879;
    static final WeightedRandom<Integer> COLORS_MILK;
    static final WeightedRandom<Integer> COLORS_CHEM;
    static final WeightedRandom<String> ICONS_CHEM;
    static final WeightedRandom<Integer> COLORS_CHINESE_CONTAINER;
    static final WeightedRandom<Integer> COLORS_SUNRISE_CONTAINER;
    /**
     * These private colours are also written out as literals in the static initialiser's tables,
     * so editing one here leaves those tables unchanged.
     */
    private static final int COLOR_COLOMBO_RED = 11681866;
    static final WeightedRandom<Integer> COLORS_COLOMBOS_CONTAINER;
    private static final int COLOR_WHEAT_CONTAINER = 5931355;
    static final WeightedRandom<Integer> COLORS_WHEAT_CONTAINER;
    static final WeightedRandom<Integer> COLORS_BANANAS_CONTAINER;
    static final Integer[] COLORS_NTV;
    private static final int COLOR_BEIGE = 10915693;
    private static final int COLOR_PALE_LIGHT_BLUE = 6789014;
    static final Integer[] COLORS_CONTAINER;
    private static final Integer[] COLORS_DULL_CONTAINER;

    /**
     * Getters hand out the shared instances themselves, not copies.
     */
    public static final WeightedRandom<String> getVanTypeRandomiser() {
        return vanTypeRandomiser;
    }

    public static final WeightedRandom<String> getTankDesignRandomiser() {
        return tankDesignRandomiser;
    }

    public static final WeightedRandom<String> getContainerDesignRandomiser() {
        return containerDesignRandomiser;
    }

    public static final List<String> getOpenContainerTypes() {
        return openContainerTypes;
    }

    public static final WeightedRandom<Integer> getCOLORS_MILK() {
        return COLORS_MILK;
    }

    public static final WeightedRandom<Integer> getCOLORS_CHEM() {
        return COLORS_CHEM;
    }

    public static final WeightedRandom<String> getICONS_CHEM() {
        return ICONS_CHEM;
    }

    public static final WeightedRandom<Integer> getCOLORS_CHINESE_CONTAINER() {
        return COLORS_CHINESE_CONTAINER;
    }

    public static final WeightedRandom<Integer> getCOLORS_SUNRISE_CONTAINER() {
        return COLORS_SUNRISE_CONTAINER;
    }

    public static final WeightedRandom<Integer> getCOLORS_COLOMBOS_CONTAINER() {
        return COLORS_COLOMBOS_CONTAINER;
    }

    public static final int getCOLOR_WHEAT_CONTAINER() {
        return COLOR_WHEAT_CONTAINER;
    }

    public static final WeightedRandom<Integer> getCOLORS_WHEAT_CONTAINER() {
        return COLORS_WHEAT_CONTAINER;
    }

    public static final WeightedRandom<Integer> getCOLORS_BANANAS_CONTAINER() {
        return COLORS_BANANAS_CONTAINER;
    }

    public static final Integer[] getCOLORS_NTV() {
        return COLORS_NTV;
    }

    public static final int getCOLOR_BEIGE() {
        return COLOR_BEIGE;
    }

    public static final int getCOLOR_COLOMBO_RED() {
        return COLOR_COLOMBO_RED;
    }

    public static final int getCOLOR_PALE_LIGHT_BLUE() {
        return COLOR_PALE_LIGHT_BLUE;
    }

    /**
     * The array itself is returned, so writing into it changes the colours every caller sees.
     */
    public static final Integer[] getCOLORS_CONTAINER() {
        return COLORS_CONTAINER;
    }

    public static final Integer[] getCOLORS_DULL_CONTAINER() {
        return COLORS_DULL_CONTAINER;
    }

    static {
        // Each Tuple pairs a weight with a value. Weights total 4.2, so tank, ntv and container at
        // 1.0 each come up about 24% apiece if picks are proportional to weight, and barrels at
        // 0.2 about 5%. TYPE_RANDOM is not among the choices.
        vanTypeRandomiser = new WeightedRandom(new Tuple[]{new Tuple(0.6F, "openContainer"), new Tuple(0.4F, "wood"), new Tuple(1.0F, "tank"), new Tuple(1.0F, "ntv"), new Tuple(1.0F, "container"), new Tuple(0.2F, "barrels")});
        // Weights total 6.8; oil, oink, milk and chem at 1.0 each come up about 15% of the time,
        // and well at 0.1 about 1.5%.
        tankDesignRandomiser = new WeightedRandom(new Tuple[]{new Tuple(0.4F, "empty"), new Tuple(0.1F, "well"), new Tuple(1.0F, "oil"), new Tuple(1.0F, "oink"), new Tuple(1.0F, "milk"), new Tuple(0.5F, "water"), new Tuple(1.0F, "chem"), new Tuple(0.5F, "alcohol"), new Tuple(0.5F, "sulfuric"), new Tuple(0.5F, "propane"), new Tuple(0.3F, "vegOil")});
        // All eight designs share weight 0.1, so each is equally likely at one in eight.
        containerDesignRandomiser = new WeightedRandom(new Tuple[]{new Tuple(0.1F, "empty"), new Tuple(0.1F, "horizon"), new Tuple(0.1F, "chinese"), new Tuple(0.1F, "green"), new Tuple(0.1F, "sunrise"), new Tuple(0.1F, "colombos"), new Tuple(0.1F, "wheat"), new Tuple(0.1F, "bananas")});
        // A plain mutable list with no weights; its entries equal LOAD_EMPTY, LOAD_COAL and
        // LOAD_SAND.
        openContainerTypes = ListUtils.mutableListOfItems(new String[]{"empty", "coal", "sand"});
        // Weights 1.0 and 0.5 give the first colour two thirds of picks; the second equals
        // COLOR_OINK_WHITE.
        COLORS_MILK = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 14341365), new Tuple(0.5F, 16777215)});
        // Weights total 2.0, so the first colour takes half of picks and each 0.2 entry a tenth.
        COLORS_CHEM = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 6974058), new Tuple(0.5F, 13854611), new Tuple(0.2F, 15632944), new Tuple(0.2F, 2785476), new Tuple(0.1F, 5289836)});
        // atom takes half of picks, and the other two a quarter each.
        ICONS_CHEM = new WeightedRandom(new Tuple[]{new Tuple(1.0F, "atom"), new Tuple(0.5F, "biohazard"), new Tuple(0.5F, "scull")});
        // The first entry equals COLOR_CHINESE_SKY_BLUE and, weighing 1.0 of 1.4, is picked about
        // 71% of the time.
        COLORS_CHINESE_CONTAINER = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 5213879), new Tuple(0.2F, 3953788), new Tuple(0.2F, 5407310)});
        // Single-entry randomisers always yield their one colour; the colombos and wheat entries
        // equal COLOR_COLOMBO_RED and COLOR_WHEAT_CONTAINER.
        COLORS_SUNRISE_CONTAINER = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 12299169)});
        COLORS_COLOMBOS_CONTAINER = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 11681866)});
        COLORS_WHEAT_CONTAINER = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 5931355)});
        COLORS_BANANAS_CONTAINER = new WeightedRandom(new Tuple[]{new Tuple(1.0F, 4625508)});
        // Plain arrays rather than randomisers, so they carry no weights.
        COLORS_NTV = new Integer[]{7816756, 5399106};
        // Holds COLOR_BEIGE, COLOR_COLOMBO_RED and COLOR_PALE_LIGHT_BLUE as literals among its
        // seven entries.
        COLORS_CONTAINER = new Integer[]{10915693, 3564691, 11681866, 6789014, 12991812, 1535340, 13593915};
        // Shares COLOR_BEIGE with COLORS_CONTAINER.
        COLORS_DULL_CONTAINER = new Integer[]{4023431, 5404238, 10915693, 10388050, 6568748};
    }
}
