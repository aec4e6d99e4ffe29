package com.lorvevel.libmmi158x.model;

/**
 * Field-trial NV values of one device group, as handed to notifyFieldTrialRelatedNV. No present
 * file reads its fields.
 */
public class FieldTrialRelatedNV {
}
