/*
 * Draws an equalizer response curve on a logarithmic frequency axis from 20 Hz to 20 kHz and a
 * linear gain axis from -6 to +6, with one numbered handle per EqParam of the current EqInfo.
 * setEqInfo stores the EqInfo and callbacks and schedules a redraw. onDraw then paints the
 * background, frequency grid, curve and handles in that order. When an update callback is present,
 * onTouchEvent picks the nearest handle on touch down and rewrites that parameter through
 * updateEqParam on every move. Drawing and hit testing share the same four coordinate conversions,
 * so they stay consistent for any view size.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.EqInfo
import net.veldemex.nwm.mbh001.EqParam
import net.veldemex.nwm.util.getThemeColor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class EqualizerGraph(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * All companion layout constants are in dp and are multiplied by this density to get pixels.
     */
    private val dp = resources.displayMetrics.density

    private val backgroundPaint = Paint()
    private val freqLabelPaint = Paint()
    private val freqLinePaint = Paint()
    private val curvePathPaint = Paint()
    private val curveFillPaint = Paint()
    private val numberCircleFillPaint = Paint()
    private val numberCircleLinePaint = Paint()
    private val numberTextPaint = Paint()
    private val draggingNumberCircleFillPaint = Paint()
    private val draggingNumberCircleLinePaint = Paint()
    private val draggingNumberTextPaint = Paint()

    /**
     * Receives true or false from drawCurve only when the clipping state differs from
     * clippingWarningFlag, so it is not called on every redraw.
     */
    private var clippingWarningCallback: ((Boolean) -> Unit)? = null
    /**
     * Last clipping state reported; because it starts false, a first draw with no clipping sends
     * no callback.
     */
    private var clippingWarningFlag = false

    /**
     * Entries of eqParams are replaced in place by updateEqParam, both on drag and on calls from
     * outside.
     */
    var eqInfo: EqInfo? = null
        private set
    /**
     * True only when an update callback was given; it gates handle drawing and all touch editing,
     * so a null callback makes the graph read-only.
     */
    private var showNumber = false
    private var updateCallback: ((Int, EqParam) -> Unit)? = null
    /**
     * Index of the handle being dragged, or null. It is set on ACTION_DOWN, cleared on ACTION_UP
     * or ACTION_CANCEL, and drawNumbers uses it to choose the enlarged paints.
     */
    private var draggingIndex: Int? = null

    init {
        // 背景色
        backgroundPaint.color = getThemeColor(context, R.attr.eqBackgroundColor)!!
        // 周波数ラベル色
        freqLabelPaint.color = getThemeColor(context, R.attr.eqFreqLabelColor)!!
        // The whole view gets this color, while backgroundPaint fills only the rounded plot area
        // above the label row.
        setBackgroundColor(getThemeColor(context, R.attr.nwmTextBackgroundColor2)!!)
        freqLabelPaint.textAlign = Paint.Align.CENTER
        freqLabelPaint.textSize = dp * 12.0f
        // 目盛線の色
        freqLinePaint.color = getThemeColor(context, R.attr.eqFreqLineColor)!!
        // 目盛線のスタイル(破線)
        freqLinePaint.pathEffect = DashPathEffect(floatArrayOf(1.0f * dp, 1.0f * dp), 0.0f)
        // 目盛線の太さ
        freqLinePaint.strokeWidth = 1.0f * dp
        // カーブパスの色
        curvePathPaint.color = getThemeColor(context, R.attr.eqCurvePathColor)!!
        // カーブパスのスタイル
        curvePathPaint.style = Paint.Style.STROKE
        // カーブパスの太さ
        curvePathPaint.strokeWidth = 8.0f * dp
        // カーブフィルの色
        curveFillPaint.color = getThemeColor(context, R.attr.eqCurveFillColor)!!
        // カーブフィルの太さ
        curveFillPaint.strokeWidth = 1.0f * dp
        // 番号の塗りの色
        numberCircleFillPaint.color = getThemeColor(context, R.attr.eqNumberCircleFillColor)!!
        // 番号の塗りのスタイル
        numberCircleFillPaint.style = Paint.Style.FILL
        // 番号の線の色
        numberCircleLinePaint.color = getThemeColor(context, R.attr.eqNumberCircleLineColor)!!
        // 番号の線のスタイル
        numberCircleLinePaint.style = Paint.Style.STROKE
        // 番号の線の太さ
        numberCircleLinePaint.strokeWidth = 2.0f * dp
        // 番号の文字の色
        numberTextPaint.color = getThemeColor(context, R.attr.eqNumberTextColor)!!
        // Centered alignment makes the drawText x coordinate the handle's center.
        numberTextPaint.textAlign = Paint.Align.CENTER
        numberTextPaint.textSize = 12.0f * dp
        // ドラッグ時番号の塗りの色
        draggingNumberCircleFillPaint.color = getThemeColor(context, R.attr.eqNumberCircleFillColor)!!
        // ドラッグ時番号の塗りのスタイル
        draggingNumberCircleFillPaint.style = Paint.Style.FILL
        // ドラッグ時番号の線の色
        draggingNumberCircleLinePaint.color = getThemeColor(context, R.attr.eqNumberCircleLineColor)!!
        // ドラッグ時番号の線のスタイル
        draggingNumberCircleLinePaint.style = Paint.Style.STROKE
        // ドラッグ時番号の線の太さ
        draggingNumberCircleLinePaint.strokeWidth = 8.0f * dp
        // ドラッグ時番号の文字の色
        draggingNumberTextPaint.color = getThemeColor(context, R.attr.eqNumberTextColor)!!
        draggingNumberTextPaint.textAlign = Paint.Align.CENTER
        // Large text matches the 32 dp radius circle shown while dragging.
        draggingNumberTextPaint.textSize = dp * 48.0f
    }

    /** イコライザパラメータ設定 */
    fun setEqInfo(
        eqInfo: EqInfo?,
        updateCallback: ((eqParamIndex: Int, eqParam: EqParam) -> Unit)?,
        clippingWarningCallback: ((highGain: Boolean) -> Unit)?
    ) {
        this.eqInfo = eqInfo
        // Handles and dragging are enabled only if a callback exists to receive the edits.
        showNumber = updateCallback != null
        this.updateCallback = updateCallback
        this.clippingWarningCallback = clippingWarningCallback
        invalidate()
    }

    /** イコライザパラメータ更新 */
    fun updateEqParam(eqParamIndex: Int, action: (EqParam) -> EqParam?): Boolean {
        // Returns false when there is no EqInfo or the index is out of range. It returns true
        // otherwise, even when action returns null and nothing changes.
        val eqParams = eqInfo?.eqParams ?: return false
        if ((eqParamIndex !in 0 .. eqParams.lastIndex)) return false
        (eqInfo?.eqParams?.get(eqParamIndex))?.let { eqParam ->
            action(eqParam)?.let {
                // A non-null result from action replaces the parameter and triggers a redraw; a
                // null result leaves the parameter and the display as they were.
                eqInfo!!.eqParams[eqParamIndex] = it
                invalidate()
            }
        }
        return true
    }

    /**
     * Width is kept between 240 and 480 dp except under AT_MOST, where the parent limit wins. With
     * density 2 and an AT_MOST limit of 600 px: 960 is limited to 600; with a limit of 400 px the
     * width is 400, below the 480 px minimum. Height follows width by GRAPH_AREA_RATIO unless
     * EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Minimum
        val minimumWidth = suggestedMinimumWidth.coerceAtLeast((MIN_WIDTH * dp).roundToInt())
        val minimumHeight = suggestedMinimumHeight.coerceAtLeast((MIN_HEIGHT * dp).roundToInt())
        // Width
        val maximumWidth = (MAX_WIDTH * dp).roundToInt()
        val specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val modeWidth = View.MeasureSpec.getMode(widthMeasureSpec)
        val width = when (modeWidth) {
            // 最大サイズ
            View.MeasureSpec.EXACTLY -> specWidthSize.coerceAtLeast(minimumWidth).coerceAtMost(maximumWidth)
            // 親が提供する最大サイズ
            View.MeasureSpec.AT_MOST -> maximumWidth.coerceAtLeast(minimumWidth).coerceAtMost(specWidthSize).coerceAtMost(maximumWidth)
            else -> maximumWidth.coerceAtLeast(minimumWidth).coerceAtMost(maximumWidth)
        }
        // Height
        val specHeightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Preferred height is 60 percent of the width; for example, 600 px wide gives 360 px.
        val graphHeight = (width * GRAPH_AREA_RATIO).roundToInt()
        val modeHeight = View.MeasureSpec.getMode(heightMeasureSpec)
        // EXACTLY uses the parent's height but not less than the minimum. AT_MOST takes the
        // smaller of the limit and graphHeight, then raises it to at least the minimum.
        // Unspecified mode uses graphHeight.
        val height = when (modeHeight) {
            // 最大サイズ
            View.MeasureSpec.EXACTLY -> specHeightSize.coerceAtLeast(minimumHeight)
            // 親が提供する最大サイズ
            View.MeasureSpec.AT_MOST -> specHeightSize.coerceAtMost(graphHeight).coerceAtLeast(minimumHeight)
            else -> graphHeight.coerceAtLeast(minimumHeight)
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        drawBackground(canvas)
        // 周波数ラベル
        drawFrequencyLabels(canvas)
        // Without an EqInfo only the background and frequency grid are drawn.
        eqInfo?.let { eqInfo ->
            // カーブ
            drawCurve(canvas, eqInfo)
            // 番号
            if (showNumber) {
                drawNumbers(canvas, eqInfo)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (showNumber) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A touch far from every handle selects nothing, so the following moves change
                    // no parameter.
                    getEqParamIndex(event.x, event.y)?.let { index ->
                        draggingIndex = index
                        invalidate()
                    }
                    // Stops a scrolling parent from taking the gesture, so ACTION_MOVE events keep
                    // arriving here while dragging.
                    parent.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (eqInfo != null) {
                        draggingIndex?.let { index ->
                            updateEqParam(index) {
                                // Filter type and Q index are kept; frequency and gain come from
                                // the finger position, converted to indices by EqParam.
                                EqParam(
                                    it.filterType,
                                    EqParam.toFreqIndex(xToFrequency(event.x)),
                                    EqParam.toGainIndex(yToGain(event.y)),
                                    it.qIndex
                                )
                            }
                            // The callback receives the parameter as stored after the update, not
                            // the raw finger values.
                            updateCallback?.invoke(index, eqInfo!!.eqParams[index])
                        }
                    }
                    true
                }
                // Clearing the drag and redrawing shrinks the handle back to normal size.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    draggingIndex = null
                    invalidate()
                    true
                }
                else -> {
                    super.onTouchEvent(event)
                }
            }
        } else {
            super.onTouchEvent(event)
        }
    }

    /** 背景 */
    private fun drawBackground(canvas: Canvas) {
        val xMin = 0.0f
        val yMin = 0.0f
        val xMax = width.toFloat()
        // The plot area stops above the label row, which takes (16 + 4) dp at the bottom.
        val yMax = height.toFloat() - (FREQ_LABEL_HEIGHT + FREQ_LABEL_MARGIN) * dp
        canvas.drawRoundRect(xMin, yMin, xMax, yMax, BACKGROUND_RADIUS * dp, BACKGROUND_RADIUS * dp, backgroundPaint)
    }

    /** 周波数ラベル描画 */
    private fun drawFrequencyLabels(canvas: Canvas) {
        // Values below 1000 print as they are; others are divided by 1000 with integer division,
        // so 5000 becomes "5k" and 1000 becomes "1k".
        FREQ_LABEL_ARRAY.forEach { freq ->
            val label = if (freq < 1000) {
                freq.toString()
            } else {
                "${freq / 1000}k"
            }
            val x = frequencyToX(freq.toDouble())
            // Text baseline sits 4 dp above the view's bottom edge.
            val y = height.toFloat() - FREQ_LABEL_MARGIN * dp
            canvas.drawText(label, x, y, freqLabelPaint)
            // Dashed vertical grid line from the top down to the top of the label row.
            canvas.drawLine(x, 0.0f, x,
                height.toFloat() - (FREQ_LABEL_HEIGHT + FREQ_LABEL_MARGIN) * dp, freqLinePaint)
        }
    }

    /** カーブ描画 */
    private fun drawCurve(canvas: Canvas, eqInfo: EqInfo) {
        // Samples the gain every 1 dp between the horizontal margins. path becomes the stroked
        // curve. filledList collects groups of four floats (x, curveY, x, zeroY) that drawLines
        // draws as vertical segments, filling the area between the curve and the 0 gain line.
        val startX = HORIZONTAL_MARGIN * dp
        val endX = width.toFloat() - HORIZONTAL_MARGIN * dp
        val path = Path()
        val filledList = mutableListOf<Float>()
        val zeroY = gainToY(0.0)
        var x = startX
        val startGain = eqInfo.calculateGain(xToFrequency(x))
        val startY = gainToY(startGain)
        // Clipping is flagged when any sample reaches 6.5, which is above the 6 shown at the top
        // of the plot.
        var checkClipping = startGain >= CLIPPING_WARNING_GAIN_THRESHOLD
        path.moveTo(x, startY)
        filledList.add(x)
        filledList.add(startY)
        filledList.add(x)
        filledList.add(zeroY)
        while (true) {
            x += 1.0f * dp
            // The loop stops before endX, and endX is sampled separately below, so the curve
            // always ends exactly at the right margin.
            if (!(x < endX)) break
            val gain = eqInfo.calculateGain(xToFrequency(x))
            if (gain >= CLIPPING_WARNING_GAIN_THRESHOLD) checkClipping = true
            val y = gainToY(gain)
            path.lineTo(x, y)
            filledList.add(x)
            filledList.add(y)
            filledList.add(x)
            filledList.add(zeroY)
        }
        val finalGain = eqInfo.calculateGain(xToFrequency(endX))
        val finalY = gainToY(finalGain)
        if (finalGain >= CLIPPING_WARNING_GAIN_THRESHOLD) checkClipping = true
        path.lineTo(endX, finalY)
        filledList.add(endX)
        filledList.add(finalY)
        filledList.add(endX)
        filledList.add(zeroY)
        canvas.drawLines(filledList.toFloatArray(), curveFillPaint)
        canvas.drawPath(path, curvePathPaint)
        // Reported only on change, so a steady clipping state gives one callback rather than one
        // per frame.
        if (clippingWarningFlag != checkClipping) {
            clippingWarningFlag = checkClipping
            clippingWarningCallback?.invoke(checkClipping)
        }
    }

    /** 番号描画 */
    private fun drawNumbers(canvas: Canvas, eqInfo: EqInfo) {
        eqInfo.eqParams.forEachIndexed { index, it ->
            val x = frequencyToX(it.frequency())
            val y = gainToY(it.gain())
            val radius: Float
            val offsetY: Float
            val circleFillPaint: Paint
            val circleLinePaint: Paint
            val textPaint: Paint
            // The handle being dragged is drawn with the large radius and the large text and
            // stroke paints.
            if (draggingIndex == index) {
                radius = DRAGGING_NUMBER_RADIUS * dp
                offsetY = DRAGGING_NUMBER_Y_OFFSET * dp
                circleFillPaint = draggingNumberCircleFillPaint
                circleLinePaint = draggingNumberCircleLinePaint
                textPaint = draggingNumberTextPaint
            } else {
                radius = NUMBER_RADIUS * dp
                offsetY = NUMBER_Y_OFFSET * dp
                circleFillPaint = numberCircleFillPaint
                circleLinePaint = numberCircleLinePaint
                textPaint = numberTextPaint
            }
            canvas.drawCircle(x, y, radius, circleFillPaint)
            canvas.drawCircle(x, y, radius, circleLinePaint)
            // Handles are numbered from 1. offsetY lowers the baseline so the number sits roughly
            // centered: 4 dp for 12 dp text, 16 dp for 48 dp text.
            canvas.drawText("${index + 1}", x, y + offsetY, textPaint)
        }
    }

    /** X座標変換(周波数 -> X) */
    private fun frequencyToX(frequency: Double): Float {
        // Maps frequency on a log scale over three decades. For example, 200 Hz gives ratio (2.301
        // - 1.301) / 3 = 1/3, so with a 300 px display width it lands 100 px right of the left
        // margin.
        val displayWidth = width.toFloat() - HORIZONTAL_MARGIN * dp * 2.0f
        val freqRatio = (log10(frequency) - log10(MIN_FREQUENCY.toDouble())) /
                (log10(MAX_FREQUENCY.toDouble()) - log10(MIN_FREQUENCY.toDouble()))
        return HORIZONTAL_MARGIN * dp + (displayWidth * freqRatio).toFloat()
    }

    /** X座標変換(X -> 周波数) */
    private fun xToFrequency(x: Float): Double {
        val displayWidth = width.toFloat() - HORIZONTAL_MARGIN * dp * 2.0f
        // Inverse of frequencyToX: the left margin maps to 20 Hz and the right margin to 20000 Hz.
        // Points outside the margins give frequencies beyond that range, because no clamping
        // happens here.
        val freqRatio = (x - HORIZONTAL_MARGIN * dp) / displayWidth
        return 10.0.pow(freqRatio * (log10(MAX_FREQUENCY.toDouble()) -
                log10(MIN_FREQUENCY.toDouble())) +
                log10(MIN_FREQUENCY.toDouble()))
    }

    /** Y座標変換(ゲイン -> Y) */
    private fun gainToY(gain: Double): Float {
        val displayHeight = height.toFloat() - (FREQ_LABEL_HEIGHT +
                FREQ_LABEL_MARGIN + VERTICAL_MARGIN * 2) * dp
        val gainRatio = (gain - MIN_GAIN) / (MAX_GAIN - MIN_GAIN)
        // Gain is linear and top-down: 0 lands mid-plot, +6 at the top margin and -6 at the bottom
        // margin. Gains above 6 map above the top margin.
        return VERTICAL_MARGIN * dp + displayHeight - (displayHeight * gainRatio).toFloat()
    }

    /** Y座標変換(Y -> ゲイン) */
    private fun yToGain(y: Float): Double {
        val displayHeight = height.toFloat() - (FREQ_LABEL_HEIGHT +
                FREQ_LABEL_MARGIN + VERTICAL_MARGIN * 2) * dp
        // Inverse of gainToY with no clamping, so touches above or below the plot give gains
        // beyond ±6.
        return (VERTICAL_MARGIN * dp + displayHeight - y) * (MAX_GAIN - MIN_GAIN) / displayHeight + MIN_GAIN
    }

    /**
     * EQパラメータインデックス取得
     *
     * @param x X座標
     * @param y Y座標
     * @return Int? EQパラメータインデックス
     */
    private fun getEqParamIndex(x: Float, y: Float): Int? {
        var shortest: Float? = null
        var shortestIndex: Int? = null
        eqInfo?.eqParams?.forEachIndexed { index, eqParam ->
            val eqX = frequencyToX(eqParam.frequency())
            val eqY = gainToY(eqParam.gain())
            val dx = eqX - x
            val dy = eqY - y
            val distance = sqrt(dx * dx + dy * dy)
            // Strict comparison keeps the lower index when two handles are equally close.
            if ((shortest == null) || (distance < shortest!!)) {
                shortest = distance
                shortestIndex = index
            }
        }
        // Returns the nearest handle only if it lies within 30 dp of the touch; an empty list or a
        // distant touch gives null.
        return if ((shortest != null) && (shortest!! <= TOUCH_DISTANCE * dp)) {
            shortestIndex
        } else {
            null
        }
    }

    companion object {
        /**
         * Sizes below are in dp and are scaled by dp when used.
         */
        const val MIN_WIDTH = 240.0f
        const val MAX_WIDTH =  480.0f
        const val MIN_HEIGHT = 144.0f
        const val GRAPH_AREA_RATIO = 0.6f
        const val VERTICAL_MARGIN = 8.0f + 8.0f
        const val HORIZONTAL_MARGIN = 8.0f + 8.0f
        const val BACKGROUND_RADIUS = 8.0f + 8.0f
        const val FREQ_LABEL_HEIGHT = 16.0f
        const val FREQ_LABEL_MARGIN = 4.0f
        const val NUMBER_RADIUS = 4.0f + 4.0f
        const val NUMBER_Y_OFFSET = 4.0f
        const val DRAGGING_NUMBER_RADIUS = 16.0f + 16.0f
        const val DRAGGING_NUMBER_Y_OFFSET = 16.0f
        /**
         * Touch radius of 30 dp around a handle center.
         */
        const val TOUCH_DISTANCE = (4.0f + 4.0f) + 22.0f
        const val MIN_FREQUENCY = 20
        const val MAX_FREQUENCY = 20000
        const val MIN_GAIN = -6.0
        const val MAX_GAIN = 6.0
        /**
         * Set above MAX_GAIN, so only curves rising past the top of the plot are flagged.
         */
        const val CLIPPING_WARNING_GAIN_THRESHOLD = 6.5
        /**
         * Grid positions in Hz; all lie within MIN_FREQUENCY to MAX_FREQUENCY, so every line falls
         * inside the plot.
         */
        val FREQ_LABEL_ARRAY = intArrayOf(20, 50, 100, 500, 1000, 5000, 10000, 20000)
    }
}
