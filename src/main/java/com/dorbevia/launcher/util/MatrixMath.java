package com.dorbevia.launcher.util;

/**
 * Pure Java utility for screen-to-world and world-to-screen coordinate transforms.
 *
 * <p>Uses canonical row-major order (A=m[0], B=m[1], C=m[2],
 * D=m[3], E=m[4], F=m[5]):
 *   screenX = A*worldX + B*worldY + C
 *   screenY = D*worldX + E*worldY + F
 */
public final class MatrixMath {

    private MatrixMath() {} // static-only

    public static float worldToScreenX(float wx, float wy, float[] m) {
        return m[0] * wx + m[1] * wy + m[2];
    }

    public static float worldToScreenY(float wx, float wy, float[] m) {
        return m[3] * wx + m[4] * wy + m[5];
    }

    /** Inverse affine transform: screen → world (X component). */
    public static float screenToWorldX(float sx, float sy, float[] m) {
        float det = m[0] * m[4] - m[1] * m[3];
        // A determinant under 1e-9 has no usable inverse, so the result falls back to 0 instead of
        // dividing by near zero.
        if (Math.abs(det) < 1e-9f) return 0f;
        float dx = sx - m[2];
        float dy = sy - m[5];
        // Example: m = {2,0,10, 0,2,20} gives det = 4. Screen x 30 gives dx = 20, so world x =
        // 2*20/4 = 10, and 2*10+10 = 30 maps back.
        return (m[4] * dx - m[1] * dy) / det;
    }

    /** Inverse affine transform: screen → world (Y component). */
    public static float screenToWorldY(float sx, float sy, float[] m) {
        float det = m[0] * m[4] - m[1] * m[3];
        if (Math.abs(det) < 1e-9f) return 0f;
        float dx = sx - m[2];
        float dy = sy - m[5];
        return (-m[3] * dx + m[0] * dy) / det;
    }

    /**
     * Returns true if the node circle at world position (cx, cy) with world radius r
     * (scaled by the larger of |m[0]| and |m[4]|) is within the visible viewport (0..vw, 0..vh).
     * Uses canonical row-major order: screenX = m[0]*cx + m[1]*cy + m[2]
     */
    public static boolean isVisible(float cx, float cy, float r,
                                    float[] m, float vw, float vh) {
        float sx = worldToScreenX(cx, cy, m);
        float sy = worldToScreenY(cx, cy, m);
        float scale = Math.max(Math.abs(m[0]), Math.abs(m[4]));
        float sr = r * scale;
        // Tests the bounding square inclusively, so a node just touching an edge counts as
        // visible.
        return sx + sr >= 0 && sy + sr >= 0 && sx - sr <= vw && sy - sr <= vh;
    }
}
