/*
 * Pairs an integer offset with a timeUs value; both are immutable.
 */
package tv.pelvara

internal class Cluster(val offset: Int, val timeUs: Long)
