/*
 * Builds queues of synthetic MotionEvents that script touch gestures inside a given RectF: a run
 * of null entries, one-finger drags, a two-finger spread-and-return, and a two-finger turn around
 * the rectangle's centre. Every builder that creates events stamps them with one downTime taken
 * from SystemClock.uptimeMillis() and spaces its MOVE events 50 ms apart, so each queue forms one
 * gesture from DOWN to UP. The RectF-only and four-coordinate overloads fill in fixed defaults and
 * delegate to the fuller versions.
 */
package com.teltario.camerafx.utils;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

public class MotionEventGenerator {
    /**
     * Returns a queue holding only null entries, one per 20 units of time with a floor of five.
     * Time 300 gives 15 entries, while time 50 (2 after integer division), zero or a negative time
     * gives 5.
     */
    public static Queue<MotionEvent> generateDelayTouch(int time) {
        Queue<MotionEvent> events = new LinkedList<>();
        events.clear();

        int count = time / 20;
        if(count < 5) {
            count = 5;
        }
        for(int i = 0; i< count; i++) {
            events.offer(null);
        }
        return events;
    }

    /**
     * Derives a centred diagonal one-finger drag whose length on each axis is half the shorter
     * side. It runs from lower-left to upper-right in screen coordinates, where y grows downward.
     * For a 200 x 100 rect, eachSize is 50, so the drag goes from (cx-25, cy+25) to (cx+25, cy-25)
     * using the four-coordinate overload's 80 steps.
     */
    public static Queue<MotionEvent> generateSingleDrawTouch(RectF rectRange) {
        float eachSize = Math.min(rectRange.width(), rectRange.height()) / 2.0f;
        float startX = rectRange.centerX() - eachSize/2.0f;
        float startY = rectRange.centerY() + eachSize/2.0f;
        float endX = rectRange.centerX() + eachSize/2.0f;
        float endY = rectRange.centerY() - eachSize/2.0f;
        return generateSingleMoveTouch(startX, startY, endX, endY);
    }

    /**
     * Builds 80 one-finger events along the rectangle's vertical centre, 50 ms apart (0 to 3950 ms
     * after downTime). Index 0 is DOWN, index 79 is UP and the rest are MOVE. Over the first 40
     * steps, x slides left from centerX by a quarter of the longer side, then slides back right.
     */
    public static Queue<MotionEvent> generateSingleMoveTouch(RectF rectRange) {
        Queue<MotionEvent> events = new LinkedList<>();
        events.clear();

        int moveTotal = 80;
        float moveDistance = Math.max(rectRange.width(), rectRange.height()) / 4.0f;
        float startX = rectRange.centerX();
        float returnX = rectRange.centerX() - moveDistance;
        // Index 40 is the turning point, and eachDistance spreads moveDistance over those 40
        // steps. For a 400 x 200 rect, moveDistance is 100 and eachDistance is 2.5, so x reaches
        // cx-100 at index 40 and cx-2.5 at index 79, one step short of the start.
        int returnPoint = moveTotal /2;
        float eachDistance = moveDistance / returnPoint;

        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i < moveTotal; i++) {
            long eventTime = downTime + i * 50L;
            int action = MotionEvent.ACTION_MOVE;
            if (i == 0) {
                action = MotionEvent.ACTION_DOWN;
            }else if(i == (moveTotal-1)) {
                action = MotionEvent.ACTION_UP;
            }

            float x ;
            // The test is strictly greater than returnPoint, so index 40 still uses the outbound
            // formula. Both branches give returnX there, and from index 41 on, x climbs by
            // eachDistance per index.
            if(i > returnPoint) {
                x = returnX + ((i - returnPoint) * eachDistance);
            }else {
                x = startX - (i * eachDistance);
            }

            // The six-argument obtain makes a single-pointer event; the trailing 0 is the meta
            // state.
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    action,
                    x,
                    rectRange.centerY(),
                    0
            );
            events.offer(motionEvent);
        }
        return events;
    }

    /**
     * Fixes the gesture at 80 MOVE steps between the DOWN and the UP.
     */
    public static Queue<MotionEvent> generateSingleMoveTouch(float startX, float startY, float endX, float endY) {
        return generateSingleMoveTouch(startX, startY, endX, endY, 80);
    }

    /**
     * Queues one DOWN at the start point, moveTimes MOVE events stepping linearly toward the end
     * point, and one UP at the exact end coordinates, for moveTimes + 2 events. With moveTimes 0
     * the loop never runs, so only DOWN and UP are queued.
     */
    public static Queue<MotionEvent> generateSingleMoveTouch(float startX, float startY, float endX, float endY, int moveTimes) {
        Queue<MotionEvent> events = new LinkedList<>();
        events.clear();

        // These are per-step deltas; after moveTimes additions the running point reaches (endX,
        // endY) up to float rounding. Example: from (0, 0) to (80, 40) in 80 steps moves (1, 0.5)
        // per MOVE.
        float eachDistanceX = (endX - startX) / moveTimes;
        float eachDistanceY = (endY - startY) / moveTimes;
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                startX,
                startY,
                0
        );
        events.offer(motionEvent);

        float tmpX = startX;
        float tmpY = startY;
        for (int i = 0; i < moveTimes; i++) {

            tmpX =  tmpX + eachDistanceX;
            tmpY =  tmpY + eachDistanceY;
            // eventTime grows by 50 before each MOVE, and the event is stamped 50 ms past it. With
            // 80 steps the MOVEs fall at 100, 150 … 4050 ms after the starting eventTime, and the
            // UP below reuses 4050.
            eventTime = eventTime + 50;
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime + 50,
                    MotionEvent.ACTION_MOVE,
                    tmpX,
                    tmpY,
                    0
            );
            events.offer(motionEvent);
        }

        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime + 50,
                MotionEvent.ACTION_UP,
                endX,
                endY,
                0
        );
        events.offer(motionEvent);

        return events;
    }

    /**
     * Defaults: the start offset is a sixth of the shorter side and the gesture takes 80 MOVE
     * steps.
     */
    public static Queue<MotionEvent> generateMultipeScale(RectF rectRange) {
        return generateMultipeScale(rectRange, 6, 80);
    }

    /**
     * Scripts a two-finger gesture in this order: pointer 0 goes down, then pointer 1 joins. Both
     * move apart along the diagonal through the centre for the first half of the steps and back
     * together for the second half. Then pointer 1 lifts, then pointer 0 lifts, giving moveTimes +
     * 4 events.
     */
    public static Queue<MotionEvent> generateMultipeScale(RectF rectRange, int moveRatio, int moveTimes) {
        Queue<MotionEvent> events = new LinkedList<>();
        events.clear();

        // The pointers start moveDistance apart on each axis, at (cx-d/2, cy+d/2) and (cx+d/2,
        // cy-d/2).
        float moveDistance = Math.min(rectRange.width(), rectRange.height()) / moveRatio;
        float point1StartX = rectRange.centerX() - moveDistance/2.0f;
        float point1StartY = rectRange.centerY() + moveDistance/2.0f;
        float point2StartX = rectRange.centerX() + moveDistance/2.0f;
        float point2StartY = rectRange.centerY() - moveDistance/2.0f;

        // A zero or negative step count falls back to 80, giving returnTimes 40.
        if(moveTimes <= 0) {
            moveTimes = 80;
        }
        // Each pointer travels moveDistance per axis over returnTimes steps. For a 600 x 300 rect
        // with the defaults, d is 50 and eachDistance is 50/40 = 1.25. Pointer 0 moves from
        // (cx-25, cy+25) to (cx-75, cy+75) by step 40 and is back at its start by step 80, and
        // pointer 1 mirrors it.
        int returnTimes = moveTimes /2;
        float eachDistance = moveDistance / returnTimes;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        // step1. put two points down
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
        // Keep each pointer id equal to its array index, because the pointer-action masks below
        // shift the id into the field that holds a pointer index.
        MotionEvent.PointerProperties pointerProperties1 = new MotionEvent.PointerProperties();
        pointerProperties1.id = 0;
        pointerProperties1.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerProperties pointerProperties2 = new MotionEvent.PointerProperties();
        pointerProperties2.id = 1;
        pointerProperties2.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pointerProperties[0] = pointerProperties1;
        pointerProperties[1] = pointerProperties2;

        // These two PointerCoords are the same objects held in pointerCoordses, so the loop
        // updates them in place and each obtain call is passed their current positions.
        MotionEvent.PointerCoords[] pointerCoordses = new MotionEvent.PointerCoords[2];
        MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
        pointerCoords1.x = point1StartX;
        pointerCoords1.y = point1StartY;
        pointerCoords2.x = point2StartX;
        pointerCoords2.y = point2StartY;
        pointerCoordses[0] = pointerCoords1;
        pointerCoordses[1] = pointerCoords2;

        // Pointer count 1 makes the DOWN report only the first array entry, pointer 0. The eight
        // trailing zeros are metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags,
        // source and flags.
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                1,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        // Pointer 1 joins at the same eventTime, with count 2, as ACTION_POINTER_DOWN tagged with
        // index 1.
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_POINTER_DOWN | (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);


        // step2. pointer move
        for(int i = 1; i <= moveTimes; i++) {
            float tmpX1;
            float tmpY1;
            float tmpX2;
            float tmpY2;
            // The first returnTimes steps spread the pointers apart, and the remaining steps
            // reverse each delta. For an even moveTimes, both pointers end where they started.
            if(i <= returnTimes) {
                tmpX1 = pointerCoords1.x - eachDistance;
                tmpY1 = pointerCoords1.y + eachDistance;
                tmpX2 = pointerCoords2.x + eachDistance;
                tmpY2 = pointerCoords2.y - eachDistance;
            }else {
                tmpX1 = pointerCoords1.x + eachDistance;
                tmpY1 = pointerCoords1.y - eachDistance;
                tmpX2 = pointerCoords2.x - eachDistance;
                tmpY2 = pointerCoords2.y + eachDistance;
            }

            pointerCoords1.x = tmpX1;
            pointerCoords1.y = tmpY1;
            pointerCoords2.x = tmpX2;
            pointerCoords2.y = tmpY2;

            // MOVEs are 50 ms apart, the first one 50 ms after the DOWN.
            eventTime = eventTime + 50;
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    2,
                    pointerProperties,
                    pointerCoordses,
                    0, 0, 0, 0, 0, 0, 0, 0
            );
            events.offer(motionEvent);
        }


        // step3. put two points up
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_POINTER_UP | (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        // After pointer 1 lifts, the final ACTION_UP carries count 1, so it reports only pointer
        // 0. Both UP events reuse the last MOVE's time and positions.
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                1,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        return events;
    }

    /**
     * Defaults: 45 steps of 2 degrees each.
     */
    public static Queue<MotionEvent> generateMultipeRotate(RectF rectRange) {
        return generateMultipeRotate(rectRange, 45, 2);
    }

    /**
     * Scripts a two-finger turn. Both pointers start on opposite sides of a small circle around
     * the centre, at angles 0 and 180, then shift their angles together by moveOffsetDegree per
     * MOVE, so they stay opposite each other. The down and up sequence matches
     * generateMultipeScale.
     */
    public static Queue<MotionEvent> generateMultipeRotate(RectF rectRange, int moveTimes, int moveOffsetDegree) {
        Queue<MotionEvent> events = new LinkedList<>();
        events.clear();

        // circleRect is a square of side radius centred on the rectangle. For a 400 x 300 rect,
        // radius is 75, so the square spans 37.5 either side of the centre. Positions on it come
        // from FxUtility.CalculateOvalXY as xy[0] and xy[1].
        float radius = Math.min(rectRange.width(), rectRange.height()) / 4.0f;
        RectF circleRect = new RectF(
                rectRange.centerX() - radius/2.0f,
                rectRange.centerY() - radius/2.0f,
                rectRange.centerX() + radius/2.0f,
                rectRange.centerY() + radius/2.0f
        );
        int point1StartDegree = 0;
        float[] xy = FxUtility.CalculateOvalXY(circleRect, point1StartDegree);
        float point1StartX = xy[0];
        float point1StartY = xy[1];

        int point2StartDegree = 180;
        xy = FxUtility.CalculateOvalXY(circleRect, point2StartDegree);
        float point2StartX = xy[0];
        float point2StartY = xy[1];

        // returnDegree is compared with the step index i below. With the defaults it is 45 * 2 / 2
        // = 45, equal to moveTimes, so every step takes the first branch and the angles fall from
        // 0 and 180 to -90 and 90. With moveTimes 40 and moveOffsetDegree 1 it is 20, so the
        // angles fall for 20 steps and climb back to their start over the last 20.
        int returnDegree = moveTimes * moveOffsetDegree /2;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        // step1. put two points down
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
        // This is the same two-pointer setup as in generateMultipeScale: id 0 at index 0 and id 1
        // at index 1, both fingers.
        MotionEvent.PointerProperties pointerProperties1 = new MotionEvent.PointerProperties();
        pointerProperties1.id = 0;
        pointerProperties1.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerProperties pointerProperties2 = new MotionEvent.PointerProperties();
        pointerProperties2.id = 1;
        pointerProperties2.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pointerProperties[0] = pointerProperties1;
        pointerProperties[1] = pointerProperties2;

        MotionEvent.PointerCoords[] pointerCoordses = new MotionEvent.PointerCoords[2];
        MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
        pointerCoords1.x = point1StartX;
        pointerCoords1.y = point1StartY;
        pointerCoords2.x = point2StartX;
        pointerCoords2.y = point2StartY;
        pointerCoordses[0] = pointerCoords1;
        pointerCoordses[1] = pointerCoords2;

        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                1,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_POINTER_DOWN | (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);


        // step2. pointer move
        int tmpDegree1 = point1StartDegree;
        int tmpDegree2 = point2StartDegree;
        for(int i = 1; i <= moveTimes; i++) {

            if(i <= returnDegree) {
                tmpDegree1 = tmpDegree1 - moveOffsetDegree;
                tmpDegree2 = tmpDegree2 - moveOffsetDegree;
            }else {
                tmpDegree1 = tmpDegree1 + moveOffsetDegree;
                tmpDegree2 = tmpDegree2 + moveOffsetDegree;
            }

            // Positions are recomputed from the angle at each step rather than accumulated, then
            // written into the shared PointerCoords passed to the next obtain.
            xy = FxUtility.CalculateOvalXY(circleRect, tmpDegree1);
            pointerCoords1.x = xy[0];
            pointerCoords1.y = xy[1];

            xy = FxUtility.CalculateOvalXY(circleRect, tmpDegree2);
            pointerCoords2.x = xy[0];
            pointerCoords2.y = xy[1];

            // MOVEs are 50 ms apart; the closing POINTER_UP and UP reuse the last MOVE's time and
            // positions.
            eventTime = eventTime + 50;
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    2,
                    pointerProperties,
                    pointerCoordses,
                    0, 0, 0, 0, 0, 0, 0, 0
            );
            events.offer(motionEvent);
        }


        // step3. put two points up
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_POINTER_UP | (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                1,
                pointerProperties,
                pointerCoordses,
                0, 0, 0, 0, 0, 0, 0, 0
        );
        events.offer(motionEvent);

        return events;
    }
}
