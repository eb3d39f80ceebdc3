package yo.lib.mp.model.landscape.pelsaLix

/**
 * Dispatched when an egg is found.
 */
class EggEvent(val egg: Egg)
