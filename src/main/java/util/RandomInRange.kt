package util

import app.render.Vector2
import random.RandomUtils

/**
 * A random value between range.x and range.y.
 */
fun randomInRange(range: Vector2): Float = RandomUtils.randomInRange(range)
