/*
 * Holds a tutorial course and step pair, both required to be at least 1, built from a
 * comma-separated string, a two-int list or a two-element JSON array. toString writes the same
 * comma form that parse(String) reads.
 */
package net.veldemex.nwm.data

import org.json.JSONArray

data class TutorialInfo(
        val courseId: Int,
        val stepId: Int
) {
    init {
        if (courseId < 1) throw IllegalArgumentException("The course ID is out of range.")
        if (stepId < 1) throw IllegalArgumentException("The step ID is out of range.")
    }

    companion object {
        /**
         * "3,7" splits into ["3","7"] and gives course 3, step 7; "3, 7" throws
         * NumberFormatException on " 7", and "3,7,1" fails the size check.
         */
        fun parse(string: String): TutorialInfo {
            val infoList = string.split(",")
            if (infoList.size != 2)
                throw IllegalArgumentException("TutorialInfo string should have exactly 2 values.")
            return TutorialInfo(infoList[0].toInt(), infoList[1].toInt())
        }

        fun parseList(intList: List<Int>): TutorialInfo {
            if (intList.size != 2)
                throw IllegalArgumentException("TutorialInfo int list should have exactly 2 values.")
            return TutorialInfo(intList[0], intList[1])
        }

        /**
         * getInt throws JSONException if an element is not numeric.
         */
        fun parse(jsonArray: JSONArray): TutorialInfo {
            if (jsonArray.length() != 2)
                throw IllegalArgumentException("TutorialInfo JSONArray should have exactly 2 values.")
            return TutorialInfo(jsonArray.getInt(0), jsonArray.getInt(1))
        }
    }

    override fun toString() = "$courseId,$stepId"
}
