/*
 * Draws and drives a pannable, zoomable canvas that shows four category orbs, an AI orb and, for
 * expanded orbs, a card with a grid of item tiles. Touch events go to a ScaleGestureDetector and a
 * GestureDetector, which change the world offset and scale, drag the AI orb, start flings or route
 * taps and long presses through world-space hit tests to the Listener. Each orb's expandProgress
 * is driven by its own spring, and the AI pulse animator redraws every frame while the view is
 * attached. onDraw applies the same offset-then-scale transform that screenToWorld inverts, so hit
 * tests and drawing share one coordinate system.
 */
package com.dorbevia.launcher

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class CommandDeckView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // ---------- Категорийные "шары" ----------
    private val orbs = arrayListOf<OrbState>()
    /**
     * Looked up by category on every draw and hit test; a category missing from the map is treated
     * as an empty list.
     */
    private var items: Map<Category, List<DeckItemEntity>> = emptyMap()

    // ---------- Мировое преобразование ----------
    var worldOx = 0f
        private set
    /**
     * worldOx and worldOy are in screen pixels, not world units: they shift the world origin away
     * from the view centre, which is why panning subtracts the raw scroll distance without
     * dividing by the scale.
     */
    var worldOy = 0f
        private set
    /**
     * Kept within minScale..maxScale by both the pinch handler and setTransform.
     */
    var worldScale = 1f
        private set
    private val minScale = 0.35f
    private val maxScale = 3.2f

    // ---------- AI шар ----------
    var aiWorldX = 0f
    /**
     * World position of the AI orb, above the category orbs, which sit at y = -160 and y = 320.
     */
    var aiWorldY = -760f
    private var aiPulse = 0f // 0..1
    private var aiDragging = false

    // ---------- Анимации ----------
    private val springs = mutableMapOf<Category, SpringAnimation>()
    /**
     * One value holder per category, reused by each new spring so that a spring starts from the
     * orb's current progress.
     */
    private val holders = mutableMapOf<Category, FloatValueHolder>()

    // ---------- Ввод ----------
    private val scroller = OverScroller(context, DecelerateInterpolator())
    /**
     * Int.MIN_VALUE marks that no fling sample has been taken yet; computeScroll primes it from
     * the scroller on its first tick.
     */
    private var lastFlingX = Int.MIN_VALUE
    private var lastFlingY = Int.MIN_VALUE

    // ---------- Палитра ----------
    private val glowCyan = Color.parseColor("#5AC8FA")

    private val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f; color = glowCyan
    }
    private val orbFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(40, 90, 200, 250)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E8F6FF"); textAlign = Paint.Align.CENTER
    }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8FA9BD"); textAlign = Paint.Align.CENTER
    }
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(178, 18, 31, 46) // ~70%
    }
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; color = glowCyan
    }
    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(220, 10, 22, 38)
    }
    private val tileBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.argb(160, 90, 200, 250)
    }
    private val aiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(90, 90, 200, 250)
    }
    private val aiRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 7f; color = glowCyan
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(28, 90, 200, 250)
    }

    // ---------- Жесты ----------
    private val gesture = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
        // Stopping any running fling on touch-down means a new touch takes over from the coasting
        // motion at once.
        override fun onDown(e: MotionEvent): Boolean { scroller.forceFinished(true); return true }
        // During an AI drag the screen delta is divided by the scale to move the orb in world
        // units, so it stays under the finger at any zoom level. Otherwise the world is panned and
        // the listener is told.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (aiDragging) {
                // Перемещаем AI шар
                aiWorldX -= dx / worldScale; aiWorldY -= dy / worldScale; invalidate()
            } else {
                worldOx -= dx; worldOy -= dy; invalidate()
                listener?.onTransformChanged(worldScale, worldOx, worldOy)
            }
            return true
        }
        // A fling is started from the view centre with unbounded limits; only the change in the
        // scroller position between frames is used, in computeScroll.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (aiDragging) return false
            lastFlingX = width/2; lastFlingY = height/2
            scroller.fling(width/2, height/2, vx.toInt(), vy.toInt(),
                Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
            postInvalidateOnAnimation(); return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean { handleTap(e.x, e.y); return true }
        override fun onLongPress(e: MotionEvent) { handleLongPress(e.x, e.y) }
    })

    private val scaleDetector = ScaleGestureDetector(context, object: ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Zooming slows as the scale grows. At scale 1, zoomFraction = 0.65 / 2.85 ≈ 0.228 and
        // factor ≈ 0.822, so a pinch step of 1.10 becomes about 1.082. At maxScale the factor is
        // 0.22, so the same step becomes 1.022.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Чем крупнее масштаб, тем медленнее зум
            val zoomFraction = ((worldScale - minScale) / (maxScale - minScale)).coerceIn(0f, 1f)
            val factor = 1f - 0.78f * zoomFraction
            val sf = (detector.scaleFactor - 1f) * factor + 1f
            val old = worldScale
            val newS = (worldScale * sf).coerceIn(minScale, maxScale)
            val fx = detector.focusX; val fy = detector.focusY
            // The world point under the pinch focus is found with the old scale, and the offset is
            // then solved so that the same point stays under the focus at the new scale.
            val wx = (fx - worldOx - width/2f) / old
            val wy = (fy - worldOy - height/2f) / old
            worldScale = newS
            worldOx = fx - width/2f - worldScale * wx
            worldOy = fy - height/2f - worldScale * wy
            autoToggleByZoom(fx, fy)
            invalidate()
            listener?.onTransformChanged(worldScale, worldOx, worldOy)
            return true
        }
    })

    // ---------- Интерфейс ----------
    interface Listener {
        // Called after each pan step, pinch step and fling frame, and on every finger lift or
        // cancel, so a host can keep the camera state.
        fun onTransformChanged(scale: Float, ox: Float, oy: Float)
        fun onOrbTap(category: Category)
        fun onAiTap()
        fun onItemTap(category: Category, item: DeckItemEntity)
        fun onItemLongPress(category: Category, item: DeckItemEntity)
        fun onEmptyLongPress(worldX: Float, worldY: Float)
    }
    var listener: Listener? = null

    // Анимация пульса AI шара
    private val aiPulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200L; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        // This invalidates every frame while the view is attached, which also drives the orb pulse
        // and the tile stagger. Those read uptimeMillis and request no redraw of their own.
        addUpdateListener { aiPulse = it.animatedValue as Float; invalidate() }
    }

    /**
     * Runs before the paint properties declared further down are set up; resetOrbs uses none of
     * them.
     */
    init {
        resetOrbs()
    }

    // The pulse runs only while attached, so a detached view is neither redrawn nor kept alive by it.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); aiPulseAnimator.start() }
    override fun onDetachedFromWindow() { aiPulseAnimator.cancel(); super.onDetachedFromWindow() }

    // ========= Публичные методы = = = = = = = = = = = = = = = =

    /** Сброс "планет" по категориям */
    fun resetOrbs() {
        // Fixed world positions: the orbs are 760 units apart horizontally and 480 units apart
        // vertically, centred around the origin.
        orbs.clear()
        orbs += OrbState(Category.APPS,  "Apps",  -380f, -160f)
        orbs += OrbState(Category.WEB,   "Web",    380f, -160f)
        orbs += OrbState(Category.TOOLS, "Tools", -380f,  320f)
        orbs += OrbState(Category.FILES, "Files",  380f,  320f)
    }

    /** Подставить данные */
    fun setItems(next: Map<Category, List<DeckItemEntity>>) {
        items = next; invalidate()
    }

    /** Восстановить состояние камеры */
    fun setTransform(scale: Float, ox: Float, oy: Float) {
        // Only the scale is clamped; the offsets are taken as given.
        this.worldScale = scale.coerceIn(minScale, maxScale)
        worldOx = ox; worldOy = oy; invalidate()
    }

    /** Развернуть нужный шар (с других — свернуть) */
    fun expandOrb(cat: Category) {
        // Only orbs that are visibly open (progress above 0.02) get a collapse spring. The
        // target's enterStartMs is reset, which restarts the staggered tile fade-in in drawCard.
        val target = orbs.firstOrNull { it.category == cat } ?: return
        // Collapse others
        orbs.forEach { if (it.category != cat && it.expandProgress > 0.02f) animateOrb(it, 0f) }
        target.enterStartMs = SystemClock.uptimeMillis()
        animateOrb(target, 1f)
    }

    /** Свернуть всё */
    fun collapseAll() { orbs.forEach { animateOrb(it, 0f) } }

    // ========= Вспомогательные = = = = = = = = = = = = = = =
    private fun animateOrb(orb: OrbState, target: Float) {
        // Cancel existing
        springs[orb.category]?.cancel()

        // Resetting the holder to the orb's current progress lets an interrupted spring hand over
        // smoothly. With a damping ratio of 0.72 the spring can overshoot past 0 or 1, which is
        // why drawCard clamps the progress.
        val holder = holders.getOrPut(orb.category) { FloatValueHolder(orb.expandProgress) }
        holder.value = orb.expandProgress

        val sa = SpringAnimation(holder).setSpring(
            SpringForce(target)
                .setDampingRatio(0.72f).setStiffness(220f)
        ).addUpdateListener { _, v, _ ->
            orb.expandProgress = v; invalidate()
        }

        springs[orb.category] = sa
        sa.start()
    }

    // Автораскрытие ближайшего шара при сильном зуме
    private fun autoToggleByZoom(fx: Float, fy: Float) {
        // Converts the pinch focus to world space with the scale that has just been set, then
        // finds the orb whose centre is nearest by squared distance.
        val wx = (fx - worldOx - width/2f) / worldScale
        val wy = (fy - worldOy - height/2f) / worldScale
        var near: OrbState? = null
        var nearD = Float.MAX_VALUE
        for (o in orbs) {
            val dx = wx - o.worldX; val dy = wy - o.worldY
            val d = dx*dx + dy*dy
            if (d < nearD) { nearD = d; near = o }
        }
        // The nearest orb auto-expands only above scale 1.9 and within 320 world units of the
        // focus. Below scale 0.8 everything collapses, and between 0.8 and 1.9 nothing changes.
        if (near != null && worldScale > 1.9f && nearD < (320f*320f)) {
            if (near.expandProgress < 0.5f) expandOrb(near.category)
        } else if (worldScale < 0.8f) {
            collapseAll()
        }
    }

    /**
     * screenToWorld and worldToScreen are exact inverses. With width 1080, worldOx 0 and scale 2,
     * screen x 740 maps to world x (740 − 540) / 2 = 100.
     */
    private fun screenToWorld(sx: Float, sy: Float): Pair<Float,Float> {
        val wx = (sx - worldOx - width/2f) / worldScale
        val wy = (sy - worldOy - height/2f) / worldScale
        return wx to wy
    }
    private fun worldToScreen(wx: Float, wy: Float): Pair<Float,Float> {
        val sx = wx * worldScale + worldOx + width/2f
        val sy = wy * worldScale + worldOy + height/2f
        return sx to sy
    }

    // Лэйаут плитки внутри раскрытого шара
    private data class CardLayout(val card: RectF, val cells: List<RectF>)
    private fun layoutFor(orb: OrbState, list: List<DeckItemEntity>): CardLayout {
        val n = max(1, list.size)
        /**
         * A square-ish grid capped at 5 × 6 = 30 cells. For 5 items: cols = ceil(√5) = 3 and rows
         * = ceil(5/3) = 2. For 40 items: cols = 7 → 5 and rows = 8 → 6.
         */
        val cols = ceil(sqrt(n.toFloat())).toInt().coerceIn(1,5)
        val rows = ceil(n / cols.toFloat()).toInt().coerceIn(1,6)
        val pad = 26f
        val tile = 150f
        /**
         * The gap shrinks for very small lists: for 1 item it is min(30, 1.2) + 26 = 27.2, and
         * from 25 items on it is 56.
         */
        val gap = 30f.coerceAtMost(n*1.2f) + pad
        val cardW = cols * tile + (cols+1)*gap
        /**
         * The extra 90 units leave room for the header line above the tiles. For 5 items the gap
         * is 32, so the card is 3·150 + 4·32 = 578 wide and 2·150 + 3·32 + 90 = 486 tall.
         */
        val cardH = rows * tile + (rows+1)*gap + 90f
        val card = RectF(orb.worldX - cardW/2f, orb.worldY - cardH/2f,
            orb.worldX + cardW/2f, orb.worldY + cardH/2f)
        val cells = mutableListOf<RectF>()
        // Only the cols × rows cells that fit the card are made; further items get no tile.
        for (i in 0 until min(list.size, cols * rows)) {
            // Cells are filled row by row, so index i sits at row i / cols and column i % cols;
            // hit tests rely on this order to map a cell back to list[i].
            val r = i / cols; val c = i % cols
            val cx = card.left + gap + c*(tile+gap)
            val cy = card.top + 90f + gap + r*(tile+gap)
            cells += RectF(cx, cy, cx+tile, cy+tile)
        }
        return CardLayout(card, cells)
    }

    // ========= Ввод / hit-test = = = = = = = = = = = = = = = =
    private fun handleTap(sx: Float, sy: Float) {
        val (wx, wy) = screenToWorld(sx, sy)

        // 1) AI шар
        val dAiX = wx - aiWorldX; val dAiY = wy - aiWorldY
        // Priority order: the AI orb (110-unit radius) first, then the tiles and card of open
        // orbs, then the orbs themselves. A return inside forEach leaves handleTap, because
        // forEach is inline.
        if (dAiX*dAiX + dAiY*dAiY < 110f*110f) { listener?.onAiTap(); return }

        // 2) Карточка/плитки раскрытого шара
        orbs.forEach { orb ->
            val list = items[orb.category].orEmpty()
            // A card counts as tappable once it is past 0.40 progress, while it is still growing
            // in. A tap inside the card but outside any tile is swallowed and does not reach the
            // orbs underneath.
            if (orb.expandProgress > 0.40f && list.isNotEmpty()) {
                val lay = layoutFor(orb, list)
                for (i in lay.cells.indices) {
                    if (lay.cells[i].contains(wx, wy)) { listener?.onItemTap(orb.category, list[i]); return }
                }
                // внутри карточки (без плитки) — ничего не делаем
                if (lay.card.contains(wx, wy)) return
            }
        }

        // 3) Сам планет
        orbs.forEach { orb ->
            val dx = wx - orb.worldX; val dy = wy - orb.worldY
            // The tap radius of 130 is larger than the drawn radius of 105, so taps just outside
            // the outline still hit the orb.
            val r = 130f   // зона клика шире ядра
            if (dx*dx + dy*dy < r*r) {
                // Toggles the orb: past half open it collapses on its own, otherwise expandOrb
                // also collapses every other orb.
                if (orb.expandProgress > 0.5f) animateOrb(orb, 0f) else expandOrb(orb.category)
                listener?.onOrbTap(orb.category)
                return
            }
        }
    }

    private fun handleLongPress(sx: Float, sy: Float) {
        val (wx, wy) = screenToWorld(sx, sy)
        // Попал ли в открытую плитку
        orbs.forEach { orb ->
            val list = items[orb.category].orEmpty()
            // Unlike handleTap, an empty list is not excluded here; it yields no cells, so the
            // press falls through to the empty-space callback. A press on a card background also
            // falls through.
            if (orb.expandProgress > 0.40f) {
                val lay = layoutFor(orb, list)
                for (i in lay.cells.indices) {
                    if (lay.cells[i].contains(wx, wy)) { listener?.onItemLongPress(orb.category, list[i]); return }
                }
            }
        }
        // Reported in world coordinates, so the caller can place something at that world point.
        listener?.onEmptyLongPress(wx, wy)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Двигаем AI шар, если начали внутри круга
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val (wx, wy) = screenToWorld(event.x, event.y)
            val dx = wx - aiWorldX; val dy = wy - aiWorldY
            // The drag radius of 130 is wider than the 110 tap radius of the AI orb, and it is
            // checked at touch-down only, so a drag that leaves the circle keeps moving the orb.
            aiDragging = (dx*dx + dy*dy) < 130f*130f
            // Clears the fling baseline, so a later fling frame cannot apply a jump measured
            // against an old position.
            lastFlingX = Int.MIN_VALUE
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            aiDragging = false
            listener?.onTransformChanged(worldScale, worldOx, worldOy)
        }

        // The scale detector sees every event; the gesture detector is fed only single-pointer
        // events while no pinch is running, so pinching does not also pan.
        val handledScale = scaleDetector.onTouchEvent(event)
        val handledGest = if(!scaleDetector.isInProgress && event.pointerCount<=1) gesture.onTouchEvent(event) else false
        return handledScale || handledGest || super.onTouchEvent(event)
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Primes the baseline when it was cleared by touch-down, so the first frame applies
            // zero movement.
            if (lastFlingX==Int.MIN_VALUE){ lastFlingX=scroller.currX; lastFlingY=scroller.currY }
            val dx = scroller.currX - lastFlingX; val dy = scroller.currY - lastFlingY
            lastFlingX=scroller.currX; lastFlingY=scroller.currY
            // Only 35% of the scroller movement reaches the world offset, which makes flings coast
            // shorter than the finger speed would suggest.
            worldOx += dx * 0.35f; worldOy += dy * 0.35f
            invalidate()
            listener?.onTransformChanged(worldScale, worldOx, worldOy)
            postInvalidateOnAnimation()
        }
    }

    // ========= Рисование = = = = = = = = = = = = = = = =
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Фон
        canvas.drawColor(Color.parseColor("#05080F"))

        // Мир
        canvas.save()
        // Translate first, then scale: world (0, 0) lands at the view centre plus the offset,
        // which matches worldToScreen.
        canvas.translate(worldOx + width/2f, worldOy + height/2f)
        canvas.scale(worldScale, worldScale)

        drawGridDots(canvas)

        // Планеты
        orbs.forEach { drawOrb(canvas, it) }

        // AI шар
        drawAiOrb(canvas)

        canvas.restore()
    }

    private fun drawGridDots(canvas: Canvas) {
        val step = 220f
        // The dot bounds are the visible world range extended by a further screen width on the
        // right and bottom, plus a margin of 200 world units on every side.
        val left = (-worldOx - width/2f)/worldScale - 200f
        val right = (-worldOx + width*1.5f)/worldScale + 200f
        val top = (-worldOy - height/2f)/worldScale - 200f
        val bottom = (-worldOy + height*1.5f)/worldScale + 200f
        // Snaps the start to a multiple of the 220-unit step, so dots keep fixed world positions
        // while panning.
        var x = (left/step).toInt() * step
        while (x < right) {
            var y = (top/step).toInt() * step
            while (y < bottom) {
                canvas.drawCircle(x, y, 3f, dotPaint)
                y += step
            }
            x += step
        }
    }

    private fun drawOrb(canvas: Canvas, orb: OrbState) {
        val list = items[orb.category].orEmpty()
        val r = 105f

        // лёгкий пульс
        val pulse = 1f + 0.03f * sin((SystemClock.uptimeMillis()/700.0 + orb.worldX)).toFloat()
        canvas.drawCircle(orb.worldX, orb.worldY, r*pulse, orbFill)
        canvas.drawCircle(orb.worldX, orb.worldY, r*pulse, orbPaint)

        // textPaint is shared by the orb labels, the card header and the AI label, so each draw
        // sets its size first.
        textPaint.textSize = 34f
        canvas.drawText(orb.label, orb.worldX, orb.worldY - 8f, textPaint)
        dimPaint.textSize = 26f
        canvas.drawText("${list.size} items", orb.worldX, orb.worldY + 30f, dimPaint)

        if (orb.expandProgress > 0.02f) {
            drawCard(canvas, orb, list)
        }
    }

    private fun drawCard(canvas: Canvas, orb: OrbState, list: List<DeckItemEntity>) {
        // Clamped because the spring can overshoot; the card scales from 60% to 100% around the
        // orb centre as the progress goes from 0 to 1.
        val prog = orb.expandProgress.coerceIn(0f,1f)
        val lay = layoutFor(orb, list)

        // Анимация появления
        canvas.save()
        canvas.translate(orb.worldX, orb.worldY)
        canvas.scale(0.6f + 0.4f*prog, 0.6f + 0.4f*prog)
        canvas.translate(-orb.worldX, -orb.worldY)

        // The card fill uses 70% of the card alpha, and the border and header use the full alpha.
        val alpha = (255*prog).toInt().coerceIn(0,255)
        cardPaint.alpha = (alpha * 0.7f).toInt()
        cardBorder.alpha = alpha
        canvas.drawRoundRect(lay.card, 28f, 28f, cardPaint)
        canvas.drawRoundRect(lay.card, 28f, 28f, cardBorder)

        // Заголовок
        textPaint.textSize = 32f
        // The header fades with the card, but the alpha is set back to 255 right after so that
        // later text using this paint, including the AI label, is drawn opaque.
        textPaint.alpha = alpha
        canvas.drawText(orb.label + "  ·  " + list.size, lay.card.centerX(), lay.card.top + 52f, textPaint)

        // Плитки
        textPaint.alpha = 255
        val now = SystemClock.uptimeMillis()
        for (i in list.indices) {
            val cell = lay.cells.getOrNull(i) ?: continue

            // Анимация задержки каждой плитки
            val delay = 55L * i
            // Tile i starts 55·i ms after enterStartMs and fades and grows over 320 ms; tile 3,
            // for example, starts at 165 ms and is complete at 485 ms. Items beyond the 30
            // laid-out cells are skipped by the getOrNull above.
            val local = ((now - orb.enterStartMs - delay) / 320f).coerceIn(0f,1f)
            val s = 0.7f + 0.3f*local
            val a = (255*local).toInt()

            canvas.save()
            canvas.translate(cell.centerX(), cell.centerY()); canvas.scale(s, s); canvas.translate(-cell.centerX(), -cell.centerY())
            tilePaint.alpha = a
            tileBorder.alpha = (a*0.65f).toInt()
            canvas.drawRoundRect(cell, 20f, 20f, tilePaint)
            canvas.drawRoundRect(cell, 20f, 20f, tileBorder)

            tileTextPaint.alpha = a
            // Shows the first character of the title, upper-cased, or "?" for an empty title; the
            // label below is cut to 12 characters.
            val initials = list[i].title.firstOrNull()?.toString()?.uppercase() ?: "?"
            canvas.drawText(initials, cell.centerX(), cell.centerY()+8f, tileTextPaint)

            tileLabelPaint.alpha = a
            val label = list[i].title.take(12)
            canvas.drawText(label, cell.centerX(), cell.bottom-12f, tileLabelPaint)
            canvas.restore()
        }

        // Сброс альфы
        cardPaint.alpha = 255; cardBorder.alpha = 255
        canvas.restore()
    }

    /**
     * Declared after the drawing code but, as properties, they are set up during construction,
     * before any draw can happen.
     */
    private val tileTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E8F6FF"); textAlign=Paint.Align.CENTER; textSize=44f
    }
    private val tileLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8FA9BD"); textAlign=Paint.Align.CENTER; textSize=22f
    }

    private fun drawAiOrb(canvas: Canvas) {
        // The fill alpha goes from 60 to 100 and the ring radius from 96 to 104 as aiPulse moves
        // between 0 and 1.
        val glow = (60 + 40 * aiPulse).toInt()
        aiPaint.color = Color.argb(glow, 90, 200, 250)
        canvas.drawCircle(aiWorldX, aiWorldY, 120f, aiPaint)
        aiRing.alpha = 200
        canvas.drawCircle(aiWorldX, aiWorldY, 96f + 8f*aiPulse, aiRing)
        textPaint.textSize = 36f
        canvas.drawText("AI", aiWorldX, aiWorldY + 12f, textPaint)
        // The ring alpha is set back after drawing because the same paint object is reused on
        // every frame.
        aiRing.alpha = 255
    }
}
