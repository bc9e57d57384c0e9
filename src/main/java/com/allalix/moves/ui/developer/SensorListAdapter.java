/*
 * Builds a sorted, fixed list of the device's sensors once, at construction, and shows each sensor
 * as a two-line row. collectSensors asks SensorManager for all sensor types and turns each sensor
 * into a SensorEntry, with describeType supplying a readable name for the type code. loadSensors
 * then sorts the entries by title before ArrayAdapter receives them. getView copies the title and
 * details into a recycled or newly inflated row.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SensorListAdapter extends ArrayAdapter<SensorEntry> {

    private LayoutInflater inflater;

    public SensorListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, loadSensors(context));
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row is reused when the list offers one; a new row is inflated only otherwise.
        if (convertView == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        } else {
            view = convertView;
        }

        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);
        SensorEntry entry = getItem(position);
        text1.setText(entry.title);
        text2.setText(entry.details);
        return view;
    }

    private static List loadSensors(Context context) {
        List<SensorEntry> list = new ArrayList<>();
        collectSensors(context, list);
        // Every title starts with "Sensor: ", so ordering by title orders by sensor name.
        Collections.sort(list, new SensorNameComparator());
        return list;
    }

    private static void collectSensors(Context context, List out) {
        StringBuilder builder = new StringBuilder();
        SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
            // One builder is reused across sensors, and clearing it here keeps the previous
            // sensor's text out of this entry.
            builder.setLength(0);

            String title = "Sensor: " + sensor.getName();

            builder.append("Class: ").append(sensor.getClass().getSimpleName());
            builder.append(", type: ").append(describeType(sensor.getType()));
            builder.append(", vendor: ").append(sensor.getVendor());
            builder.append(", maxRange: ").append(sensor.getMaximumRange());
            builder.append(", minDelay: ").append(sensor.getMinDelay());
            builder.append(", power: ").append(sensor.getPower()).append("mA");
            builder.append(", resolution: ").append(sensor.getResolution());
            builder.append(", version: ").append(sensor.getVersion());

            // Each sensor adds exactly one entry, in the order SensorManager returns them, before
            // sorting.
            out.add(new SensorEntry(title, builder.toString()));
        }
    }

    private static String describeType(int type) {
        // The raw code is appended to every label, so case 8 yields "proximity (8)".
        String desc = " (" + type + ")";
        // Some cases use Sensor constants and others raw integers, and both are compared against
        // the same int code.
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "accelerometer" + desc;
            case 11: return "rotation vector" + desc;
            case 10: return "linear acceleration" + desc;
            case 9: return "gravity" + desc;
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic field" + desc;
            case Sensor.TYPE_ORIENTATION: return "orientation (depr.)" + desc;
            case 8: return "proximity" + desc;
            case Sensor.TYPE_LIGHT: return "light" + desc;
            case Sensor.TYPE_PRESSURE: return "pressure" + desc;
            case Sensor.TYPE_TEMPERATURE: return "temperatur (depr.)" + desc;
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "ambient temperature" + desc;
            case 12: return "relative humidity" + desc;
            default: return "unknown sensor type" + desc;
        }
    }
}
