package com.lorvevel.libutils.Common;

/**
 * One gesture-to-action entry of a key map. The present files only pass lists of it around; no
 * file reads its fields.
 */
public class LorvevelGestureInfo {
}
