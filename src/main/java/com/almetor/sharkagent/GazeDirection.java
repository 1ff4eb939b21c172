package com.almetor.sharkagent;

/**
 * The sprite cell the avatar looks toward. Indices 0–7 are the eight directions clockwise from
 * east in row 1 of the sheet, 8 is straight ahead in row 2, and -1 is the neutral idle cell.
 */
final class GazeDirection {
    private static final int DIRECTIONS = 8;
    private static final int CENTRE = 8;
    private static final GazeDirection NEUTRAL = new GazeDirection(-1, 0, 0);

    final int index;
    final int row;
    final int column;

    private GazeDirection(int index, int row, int column) {
        this.index = index;
        this.row = row;
        this.column = column;
    }

    static GazeDirection at(int index) {
        if (index == CENTRE) return new GazeDirection(CENTRE, 2, 0);
        if (index < 0 || index > CENTRE) return NEUTRAL;
        return new GazeDirection(index, 1, index);
    }

    /** Screen coordinates: y grows downward, so index 2 looks down. */
    static GazeDirection from(double cx, double cy, double x, double y, double radius) {
        double dx = x - cx;
        double dy = y - cy;
        if (dx * dx + dy * dy <= radius * radius) return at(CENTRE);
        long sector = Math.round(Math.atan2(dy, dx) / (Math.PI / 4));
        return at((int) Math.floorMod(sector, DIRECTIONS));
    }

    /**
     * One cell toward the target: around the ring by the shorter way, and straight to or from the
     * neutral and centre cells, which border every direction.
     */
    static int step(int from, int to) {
        if (from == to || from < 0 || from >= DIRECTIONS || to < 0 || to >= DIRECTIONS) return to;
        int clockwise = Math.floorMod(to - from, DIRECTIONS);
        return Math.floorMod(from + (clockwise <= DIRECTIONS / 2 ? 1 : -1), DIRECTIONS);
    }
}
