package com.lorvevel.libutils.Common;

/**
 * One gesture-to-action entry of a key map. It is only passed around in lists; nothing reads
 * its fields.
 */
public class LorvevelGestureInfo {
}
