/*
 * Package-private empty link through which MapUtils inherits from MapBuilders.
 */
package collections;

class MapUtilsBase extends MapBuilders {

}
