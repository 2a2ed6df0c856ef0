package org.alrerio.solitaire.utility;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * A vector graphic read from a compact binary format: a width, a height and an ordered list of
 * colored paths.
 */
public class PathGraphic {
    private final float width, height;
    private final ArrayList<Pair<Integer, Path>> paths;

    protected PathGraphic(
            float width,
            float height,
            ArrayList<Pair<Integer, Path>> paths
    ) {
        this.width = width;
        this.height = height;
        this.paths = paths;
    }

    /**
     * @return the graphic's width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @return the graphic's height
     */
    public float getHeight() {
        return height;
    }

    /**
     * Draws this graphic to a canvas.
     *
     * @param canvas the canvas to draw to
     * @param paint  the paint to draw with
     */
    public void draw(Canvas canvas, Paint paint) {
        // These calls overwrite the caller's stroke cap, join and miter settings on the given
        // paint.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeMiter(4f);

        for (Pair<Integer, Path> path : paths) {
            // Paths are drawn in file order, so later paths cover earlier ones. The paint keeps
            // the last path's color afterwards.
            paint.setColor(path.first);
            canvas.drawPath(path.second, paint);
        }
    }

    /**
     * Loads a path graphic from application resources.
     *
     * @param resources the application's resources
     * @param id        the resource id of the path graphic
     * @return the loaded path graphic
     * @throws ParseException if the graphic cannot be understood
     */
    public static PathGraphic load(Resources resources, int id) throws ParseException {
        // parse closes the resource stream on every outcome.
        return parse(resources.openRawResource(id));
    }

    /**
     * Parses a path graphic from a stream.
     *
     * @param stream the stream
     * @return the parsed path graphic
     * @throws ParseException if the graphic cannot be understood
     */
    private static PathGraphic parse(InputStream stream) throws ParseException {
        // Layout: float width, float height, a path count, and then for each path an int color and
        // a segment count. Each segment is a command byte, a value count and that many signed
        // big-endian 16-bit values.
        try {
            try {
                DataInputStream path_stream = new DataInputStream(stream);
                float width, height;

                // read width and height as 32-bit floats (in that order)
                width = path_stream.readFloat();
                height = path_stream.readFloat();

                // all point values are scaled to be within the range [-max, max]
                // where max is the maximum of width and height
                float max = Math.max(width, height);

                // vector to collect all the parsed paths
                ArrayList<Pair<Integer, Path>> paths = new ArrayList<Pair<Integer, Path>>();

                // number of paths in the vector graphic
                int path_count = readCount(path_stream);

                // read each path
                for (int k = 0; k < path_count; k++) {
                    // ARGB color (32-bit integer)
                    int color = path_stream.readInt();

                    // number of segments in the vector graphic path
                    int segment_count = readCount(path_stream);

                    Path path = new Path();

                    // parser state
                    PointF p = new PointF(); // point
                    PointF i = new PointF(); // initial point
                    PointF a = new PointF(); // secondary anchor point
                    PointF b = new PointF(); // primary anchor point

                    // read each segment in the vector graphic path
                    for (int j = 0; j < segment_count; j++) {
                        // The command is one byte. Uppercase means absolute coordinates and
                        // lowercase means coordinates relative to the current point p.
                        char command = (char) path_stream.readByte();

                        // number of integer point coordinates in the segment
                        int point_count = readCount(path_stream);

                        // point parameters
                        float[] points = new float[point_count];

                        // point parameters as big-endian 16-bit values
                        byte[] data = new byte[points.length * 2];

                        // Throws EOFException if fewer than point_count * 2 bytes remain. That
                        // exception is wrapped as ParseException below.
                        path_stream.readFully(data);

                        // decode the point data to a float array, filling it from the end
                        for (int offset = 0, l = points.length; l > 0; l--, offset += 2) {
                            // The high byte keeps its sign and the low byte is masked, so the raw
                            // range is -32768..32767. Raw 32767 maps to max. With max 100, bytes
                            // 0x40 0x00 give 16384 * 100 / 32767 ≈ 50.0. Filling from the end lets
                            // points[--remaining] pop values in stream order. Java evaluates
                            // arguments left to right, so each pair is read as x and then y.
                            points[l - 1] = (data[offset] << 8 | (data[offset + 1] & 0xff)) * max / Short.MAX_VALUE;
                        }

                        // The body always runs at least once, which lets 'z' work with zero
                        // values. Every other command throws when no values are left.
                        int remaining = points.length;
                        do {
                            // vector graphic command
                            switch (Character.toLowerCase(command)) {
                                case 'm':
                                    if (remaining >= 2) {
                                        if (command == 'M') {
                                            p.set(points[--remaining], points[--remaining]);
                                            // Extra coordinate pairs after a moveto are treated as
                                            // lineto, absolute after M and relative after m.
                                            // Rewriting the command makes the loop repeat as L or
                                            // l.
                                            command = 'L';
                                        } else {
                                            // p starts at (0, 0), so a leading relative move is
                                            // taken from the origin.
                                            p.offset(points[--remaining], points[--remaining]);
                                            command = 'l';
                                        }
                                        // remember the start of the subpath for closing
                                        i.set(p);
                                        path.moveTo(p.x, p.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 2 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 'z':
                                    if (remaining <= 0) {
                                        // closing returns the current point to the start of the subpath
                                        p.set(i);
                                        path.close();
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 0 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 'l':
                                    if (remaining >= 2) {
                                        if (command == 'L')
                                            p.set(points[--remaining], points[--remaining]);
                                        else p.offset(points[--remaining], points[--remaining]);
                                        path.lineTo(p.x, p.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 2 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 'h':
                                    if (remaining >= 1) {
                                        if (command == 'H')
                                            p.x = points[--remaining];
                                        else p.x += points[--remaining];
                                        path.lineTo(p.x, p.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 1 parameter but got " + remaining
                                        );
                                    }
                                    break;
                                case 'v':
                                    if (remaining >= 1) {
                                        if (command == 'V')
                                            p.y = points[--remaining];
                                        else p.y += points[--remaining];
                                        path.lineTo(p.x, p.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 1 parameter but got " + remaining
                                        );
                                    }
                                    break;
                                case 'c':
                                    if (remaining >= 6) {
                                        PointF b1, b2;
                                        if (command == 'C') {
                                            b1 = new PointF(points[--remaining], points[--remaining]);
                                            b2 = new PointF(points[--remaining], points[--remaining]);
                                            p.set(points[--remaining], points[--remaining]);
                                        } else {
                                            // Both control points are relative to the segment's
                                            // start point. That is why p is moved only after they
                                            // are computed.
                                            b1 = new PointF(
                                                    p.x + points[--remaining],
                                                    p.y + points[--remaining]
                                            );
                                            b2 = new PointF(
                                                    p.x + points[--remaining],
                                                    p.y + points[--remaining]
                                            );
                                            p.offset(points[--remaining], points[--remaining]);
                                        }
                                        path.cubicTo(b1.x, b1.y, b2.x, b2.y, p.x, p.y);
                                        // reflection of the second control point, used as the
                                        // first control point of a following smooth cubic segment
                                        b.set(2f * p.x - b2.x, 2f * p.y - b2.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 6 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 's':
                                    if (remaining >= 4) {
                                        PointF b1;
                                        if (command == 'S') {
                                            b1 = new PointF(points[--remaining], points[--remaining]);
                                            p.set(points[--remaining], points[--remaining]);
                                        } else {
                                            b1 = new PointF(
                                                    p.x + points[--remaining],
                                                    p.y + points[--remaining]
                                            );
                                            p.offset(points[--remaining], points[--remaining]);
                                        }
                                        // b holds the reflection left by a preceding c or s. After
                                        // any other command it equals the current point, so the
                                        // first control point falls on the current point.
                                        path.cubicTo(b.x, b.y, b1.x, b1.y, p.x, p.y);
                                        // reflection of the second control point, used as the
                                        // first control point of a following smooth cubic segment
                                        b.set(2f * p.x - b1.x, 2f * p.y - b1.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 4 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 'q':
                                    if (remaining >= 4) {
                                        PointF a1;
                                        if (command == 'Q') {
                                            a1 = new PointF(points[--remaining], points[--remaining]);
                                            p.set(points[--remaining], points[--remaining]);
                                        } else {
                                            a1 = new PointF(
                                                    p.x + points[--remaining],
                                                    p.y + points[--remaining]
                                            );
                                            p.offset(points[--remaining], points[--remaining]);
                                        }
                                        path.quadTo(a1.x, a1.y, p.x, p.y);
                                        // reflection of the control point, used as the control
                                        // point of a following smooth quadratic segment
                                        a.set(2f * p.x - a1.x, 2f * p.y - a1.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 4 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                case 't':
                                    if (remaining >= 2) {
                                        if (command == 'T')
                                            p.set(points[--remaining], points[--remaining]);
                                        else p.offset(points[--remaining], points[--remaining]);
                                        // a holds the reflection left by a preceding q or t.
                                        // Otherwise it equals the current point, which makes this
                                        // segment a straight line.
                                        path.quadTo(a.x, a.y, p.x, p.y);
                                        // reflection of the control point, used as the control
                                        // point of a following smooth quadratic segment
                                        a.set(2f * p.x - a.x, 2f * p.y - a.y);
                                    } else {
                                        throw new IllegalStateException(
                                                "command '" + command + "' expects 2 parameters but got " + remaining
                                        );
                                    }
                                    break;
                                default:
                                    // Malformed command data throws IllegalStateException. It is
                                    // unchecked, so it leaves parse as is rather than as
                                    // ParseException, though the stream is still closed.
                                    throw new IllegalStateException(
                                            "unknown command '" + command + "'"
                                    );
                            }

                            // reset the anchor points that the command did not set
                            switch (Character.toLowerCase(command)) {
                                case 'c':
                                case 's':
                                    a.set(p);
                                    break;
                                case 'q':
                                case 't':
                                    b.set(p);
                                    break;
                                // Moves, lines and closes set both anchors to the current point. A
                                // later s or t therefore does not reflect a stale control point.
                                default:
                                    a.set(p);
                                    b.set(p);
                                    break;
                            }
                            // repeat the command until its parameters are consumed
                        } while (remaining != 0);
                    }
                    // add path to the vector graphic
                    paths.add(Pair.create(color, path));
                }

                return new PathGraphic(width, height, paths);
            } finally {
                // Runs on success, on IOException and on unchecked exceptions alike.
                stream.close();
            }
        } catch (StreamCorruptedException se) {
            // StreamCorruptedException is itself an IOException, and both are wrapped the same
            // way.
            throw new ParseException(se);
        } catch (IOException ie) {
            throw new ParseException(ie);
        }
    }

    /**
     * Reads an integer count from a stream.
     *
     * @param stream the stream to read from
     * @return the read count
     */
    private static int readCount(DataInputStream stream) throws IOException {
        // A byte from 0 to 127 is the count itself. If the high bit is set, the next byte is
        // combined with it and the result negated. For example, 0xFF 0x38 gives -200, so the count
        // is 200. Two-byte counts cover 1..32768, and counts are never negative.
        int count = stream.readByte();
        if (count < 0) {
            count = count << 8 | stream.readByte() & 0xff;
            count = -count;
        }
        return count;
    }

    public static class ParseException extends Exception {
        public ParseException(
                Exception cause
        ) {
            super(cause);
        }
    }
}
