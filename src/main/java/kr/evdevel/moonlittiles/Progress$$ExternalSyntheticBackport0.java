/*
 * Final class with no members, fields or behaviour.
 */
package kr.evdevel.moonlittiles;

public final class Progress$$ExternalSyntheticBackport0 {
}
