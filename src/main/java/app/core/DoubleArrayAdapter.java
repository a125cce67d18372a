/*
 * Gson adapter that maps double arrays to JSON arrays and back, going through BigDecimal in both
 * directions.
 */
package app.core;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final public class DoubleArrayAdapter extends TypeAdapter<double[]> {

    @Override
    public double[] read(JsonReader in) throws IOException {
        List<Double> values = new ArrayList<>();
        in.beginArray();
        while (in.hasNext()) {
            // Each element is read as a string and parsed by BigDecimal, so a token such as 1e3
            // becomes 1000.0.
            values.add(new BigDecimal(in.nextString()).doubleValue());
        }
        in.endArray();
        double[] array = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    @Override
    public void write(JsonWriter out, double[] value) throws IOException {
        out.beginArray();
        for (double v : value) {
            // Building from Double.toString writes the shortest round-trip form, so 0.1 is written
            // as 0.1 and not as its long exact binary expansion.
            out.value(new BigDecimal(Double.toString(v)));
        }
        out.endArray();
    }
}
