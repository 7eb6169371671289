package nl.talvara.volterra.models;

/**
 * Plain holder for a single measurement data point.
 */
public class DataPoint {

    /**
     * The values are stored as given. No unit conversion happens here.
     */
    public float v, i, t;

    public DataPoint(float v, float i, float t) {
        this.v = v;
        this.i = i;
        this.t = t;
    }

}
