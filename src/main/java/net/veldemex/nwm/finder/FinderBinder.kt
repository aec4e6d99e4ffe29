package net.veldemex.nwm.finder

import android.os.Binder

/**
 * Interface Binder object.
 */
class FinderBinder(val service: FinderService) : Binder()
