/*
 * Static geometry and conversion helpers for OpenCV points, touch events and Mats. Distance and
 * midpoint helpers serve two-finger gestures. cross, lineSegments and sortRightPoint build the
 * segment-crossing test isIntersectedLs, which sortPointArray uses to find which pairs of four
 * corner points are diagonals and to order the corners from them. The other helpers convert point
 * lists to arrays and back, undo a scale and translation on points in place, and turn a Mat into
 * an RGB_565 Bitmap after a color conversion. No mutable state is shared.
 */
package com.velnofen.mobileprint.opencv;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class OpenCVUtility {
    private static final String TAG = "OpenCVUtility";
    /* double値の許容誤差10^-10 */
    private static final Double EPS = 1e-10;

    /**
     * 点と座標の距離を求める
     * 
     * @param p1
     * @param x2
     * @param y2
     * @return p1とx2,y2の距離
     */
    public static double getDistance(Point p1, double x2, double y2) {
        double distance = Math.sqrt((p1.x - x2) * (p1.x - x2) + (p1.y - y2) * (p1.y - y2));
        return distance;
    }

    /**
     * x, yとx2, y2の2点間の距離を求める
     * 
     * @param x
     * @param y
     * @param x2
     * @param y2
     * @return 2点間の距離
     */
    public static double getDistance(int x, int y, int x2, int y2) {
        // The differences are squared in int arithmetic before sqrt; (0,0) to (3,4) gives 5.0.
        double distance = Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
        return distance;
    }

    /**
     * 2点タッチ時の2点間の距離を求める
     * 
     * @param event
     *            MotionEvent（ピンチアウトイベント）
     * @return 2点の距離
     */
    public static double getDistance(MotionEvent event) {
        // A single-finger event gives 0.0 instead of an error.
        if (event.getPointerCount() < 2) {
            return 0.0;
        } else {
            // The float coordinates are cast to int, so fractional parts are dropped before
            // measuring.
            return getDistance((int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
        }
    }

    /**
     * AとBの中点のPointを返す
     * 
     * @param pt1
     * @param pt2
     */
    public static Point getCenterPoint(Point pt1, Point pt2) {
        // Averages each axis, so (0,0) and (4,6) give (2,3).
        Point newPoint = new Point((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
        return newPoint;
    }

    /**
     * 2点タッチ時の2点の中点のPointを返す
     * 
     * @param event
     * @return 中点（2点タッチでない場合はnull）
     */
    public static Point getCenterPoint(MotionEvent event) {
        // Callers must handle null when fewer than two pointers are down.
        if (event.getPointerCount() < 2) {
            return null;
        } else {
            return getCenterPoint(new Point(event.getX(0), event.getY(0)), new Point(event.getX(1), event.getY(1)));
        }
    }

    /**
     * 外積を計算
     * 
     * @param a
     * @param b
     * @return 外積
     */
    public static double cross(Point a, Point b) {
        // Z part of the 2D cross product; its sign tells which side of a vector b lies on, and it
        // is zero when they are parallel. For example, (1,0) and (0,1) give 1.
        return a.x * b.y - a.y * b.x;
    }

    /**
     * 線分を返す（座標を引数に）
     * 
     * @param a
     *            始点
     * @param b
     *            終点
     * @return 線分を二次元座標に反映させたもの
     */
    public static Point lineSegments(Point a, Point b) {
        // Vector from b to a; a=(3,5), b=(1,1) gives (2,4).
        return new Point(a.x - b.x, a.y - b.y);
    }

    /**
     * 線分が互いに重なるかを返す
     * 
     * @param p1
     *            線分1始点
     * @param p2
     *            線分1終点
     * @param p3
     *            線分2始点
     * @param p4
     *            線分2終点
     * @return true    重なる<br>false    重ならない
     */
    public static boolean isIntersectedLs(Point p1, Point p2, Point p3, Point p4) {
        /* 座標の並び替え */
        Point[] a = OpenCVUtility.sortRightPoint(p1, p2);
        /* 座標の並び替え */
        Point[] b = sortRightPoint(p3, p4);
        /* 点a1とa2を結んだ線分に対する点b1、b2の外積 */
        double tc1 = OpenCVUtility.cross(lineSegments(a[0], a[1]), lineSegments(b[1], a[1]))
                * OpenCVUtility.cross(lineSegments(a[0], a[1]), lineSegments(b[0], a[1]));
        /* 点b1とb2を結んだ線分に対する点a1、a2の外積 */
        double tc2 = OpenCVUtility.cross(lineSegments(b[0], b[1]), lineSegments(a[1], b[1]))
                * OpenCVUtility.cross(lineSegments(b[0], b[1]), lineSegments(a[0], b[1]));
        // Each product multiplies the cross products of the other segment's two endpoints against
        // one segment, and it is negative when those endpoints lie on opposite sides. Touching or
        // collinear cases give zero, which also passes. For (0,0)-(2,2) against (0,2)-(2,0), both
        // products are 4 * -4 = -16, so the segments cross.
        return ((tc1 < EPS) && (tc2 < EPS));
    }

    /**
     * 4点の座標配列を左上・右上・左下・右下に並び替え
     * 
     * @param posList
     * @return 座標
     */
    public static Point[] sortPointArray(ArrayList<Point> posList) {
        // Fewer than four points returns null. Only indices 0-3 are sorted, while the no-crossing
        // fallback returns every point in list order.
        if (posList.size() >= 4) {
            int[] sortNum = null;

            /* e1,e2が交点持つか確認 */
            for (int i = 0; i < 3; i++) {
                // Point 0 is paired with point i+1, and the other two with each other: i=0 tests
                // 0-1 against 2-3, i=1 tests 0-2 against 3-1, and i=2 tests 0-3 against 1-2. The
                // crossing pair are the diagonals of the four points.
                int e1p1Num = 0;
                int e2p1Num = i + 1;
                int e1p2Num = (i + 1) % 3 + 1;
                int e2p2Num = (i + 2) % 3 + 1;

                if (isIntersectedLs(posList.get(e1p1Num), posList.get(e2p1Num), posList.get(e1p2Num),
                        posList.get(e2p2Num))) {
                    // For each diagonal, the left end (smaller x, ties to larger y) and its index
                    // pair [left, right] are found with matching tie rules.
                    Point leftTopE1 = checkLeftPoint(posList.get(e1p1Num), posList.get(e2p1Num));
                    int[] leftTopNumE1 = whichLeftPoint(posList.get(e1p1Num), posList.get(e2p1Num), e1p1Num, e2p1Num);
                    Point leftTopE2 = checkLeftPoint(posList.get(e1p2Num), posList.get(e2p2Num));
                    int[] leftTopNumE2 = whichLeftPoint(posList.get(e1p2Num), posList.get(e2p2Num), e1p2Num, e2p2Num);
                    // Of the two left ends, topNum[0] is the one with smaller y, with ties going
                    // to smaller x.
                    int[] topNum = whichTopPoint(leftTopE1, leftTopE2, leftTopNumE1[0], leftTopNumE2[0]);

                    // The order is: upper left end, other left end, right end of the upper
                    // diagonal, right end of the other. For 0=(0,0), 1=(10,10), 2=(10,0),
                    // 3=(0,10), i=0 finds 0-1 crossing 2-3, the left ends are 0 and 3, and point 0
                    // is higher, giving {0,3,1,2}.
                    if (topNum[0] == leftTopNumE1[0]) {
                        sortNum = new int[] {
                            leftTopNumE1[0], leftTopNumE2[0], leftTopNumE1[1], leftTopNumE2[1]
                        };
                    } else {
                        sortNum = new int[] {
                            leftTopNumE2[0], leftTopNumE1[0], leftTopNumE2[1], leftTopNumE1[1]
                        };
                    }
                    // The first crossing pair wins; later pairings are not tested.
                    break;
                }
            }

            /* sortNumは交点が無い場合はnull、ある場合並び替え順番が入っている */
            if (sortNum != null) {
                Log.d(TAG, "sortnum : " + sortNum[0] + "," + sortNum[1] + "," + sortNum[2] + "," + sortNum[3] + ",");
                Point[] returnPointArray = new Point[4];
                for (int i = 0; i < 4; i++) {
                    // The array holds the list's own Point objects in sortNum order, not copies.
                    returnPointArray[i] = posList.get(sortNum[i]);
                }
                return returnPointArray;
            } else {
                return convertListToArray(posList);
            }
        }
        return null;
    }

    /**
     * ArrayListをArrayに変換する。
     * 
     * @param pointList
     *            ArrayList<Point>
     * @return Array
     */
    public static Point[] convertListToArray(ArrayList<Point> pointList) {
        Point[] returnPointArray = new Point[pointList.size()];
        for (int i = 0; i < pointList.size(); i++) {
            returnPointArray[i] = pointList.get(i);
        }
        return returnPointArray;
    }

    /**
     * ArrayをArrayListに変換する。
     * 
     * @param pointArray
     *            Point[]
     * @return ArrayList
     */
    public static ArrayList<Point> convertArrayToList(Point[] pointArray) {
        // The ArrayList constructor copies the elements, so the list can grow without touching
        // pointArray.
        ArrayList<Point> returnPointList = new ArrayList<Point>(Arrays.asList(pointArray));
        return returnPointList;
    }

    /**
     * 2点間のうち左上にある点を返す
     * 
     * @param p1
     * @param p2
     * @return 左上にある点
     */
    private static Point checkLeftPoint(Point p1, Point p2) {
        Point leftPoint = null;
        // Smaller x wins; with equal x the larger y wins, so equal points return p2.
        if (p1.x < p2.x) {
            leftPoint = p1;
        } else if (p1.x == p2.x) {
            if (p1.y > p2.y) {
                leftPoint = p1;
            } else {
                leftPoint = p2;
            }
        } else {
            leftPoint = p2;
        }
        return leftPoint;
    }

    /**
     * 2点間のうち左上にある点がどっちなのかを返す
     * 
     * @param p1
     * @param p2
     * @return int[] 左上にある点の番号、もう一方の点の番号の順
     */
    private static int[] whichLeftPoint(Point p1, Point p2, int num1, int num2) {
        int[] returnPoint = null;
        // Same rule as checkLeftPoint, applied to indices, so both calls agree on which end is
        // left.
        if (p1.x < p2.x) {
            returnPoint = new int[] {
                    num1, num2
            };
        } else if (p1.x == p2.x) {
            if (p1.y > p2.y) {
                returnPoint = new int[] {
                        num1, num2
                };
            } else {
                returnPoint = new int[] {
                        num2, num1
                };
            }
        } else {
            returnPoint = new int[] {
                    num2, num1
            };
        }
        return returnPoint;
    }

    /**
     * 2点間のうち、どの点が最も上にあるのかを返す
     * 
     * @param p1
     * @param p2
     * @return int[] 上にある点の番号、もう一方の点の番号の順
     */
    private static int[] whichTopPoint(Point p1, Point p2, int num1, int num2) {
        int[] returnPoint = null;
        // Smaller y comes first; with equal y the smaller x comes first, and equal points put num2
        // first.
        if (p1.y < p2.y) {
            returnPoint = new int[] {
                    num1, num2
            };
        } else if (p1.y == p2.y) {
            if (p1.x < p2.x) {
                returnPoint = new int[] {
                        num1, num2
                };
            } else {
                returnPoint = new int[] {
                        num2, num1
                };
            }
        } else {
            returnPoint = new int[] {
                    num2, num1
            };
        }
        return returnPoint;
    }

    /**
     * 指定した2点を、右側の点、左側の点の順に並び替える
     * 
     * @param p1
     * @param p2
     * @return 配列化された2点のPoint
     */
    private static Point[] sortRightPoint(Point p1, Point p2) {
        Point[] returnPoint = null;
        // Larger x comes first; with equal x the smaller y comes first, and equal points keep p1
        // first.
        if (p1.x < p2.x) {
            returnPoint = new Point[] {
                    p2, p1
            };
        } else if (p1.x == p2.x) {
            if (p1.y > p2.y) {
                returnPoint = new Point[] {
                        p2, p1
                };
            } else {
                returnPoint = new Point[] {
                        p1, p2
                };
            }
        } else {
            returnPoint = new Point[] {
                    p1, p2
            };
        }
        return returnPoint;
    }

    /**
     * 拡大縮小されている座標を1倍スケールに戻す
     * 
     * @param pt
     *            対象座標
     * @param newPointXscale
     *            拡大率
     * @param newPointXTranslate
     *            X軸の移動量
     * @param newPointYTranslate
     *            Y軸の移動量
     * @return 等倍時座標
     */
    public static Point[] scalePointArray(Point[] pt, double newPointXscale, float newPointXTranslate,
            float newPointYTranslate) {
        // The points are changed in place and the same array is returned; both axes divide by
        // newPointXscale. x=250 with translate 50 and scale 2 gives 100.
        for (int i = 0; i < pt.length; i++) {
            pt[i].x = (pt[i].x - newPointXTranslate) / newPointXscale;
            pt[i].y = (pt[i].y - newPointYTranslate) / newPointXscale;
        }
        return pt;
    }

    public static Bitmap convertMatToBitmap(Mat src, int colorType) {
        Bitmap dstBmp = null;
        // colorConverted is released in finally, so its native memory is freed both on success and
        // on OutOfMemoryError.
        Mat colorConverted = new Mat();
        try {
            // colorType is an Imgproc conversion code; the destination is asked for 3 channels.
            Imgproc.cvtColor(src, colorConverted, colorType, 3);

            dstBmp = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(colorConverted, dstBmp);
        } catch (OutOfMemoryError e) {
            // A memory failure gives a null bitmap instead of an error.
            dstBmp = null;
        } finally {
            colorConverted.release();
        }
        return dstBmp;
    }
}
