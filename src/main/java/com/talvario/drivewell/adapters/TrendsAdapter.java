package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.ScoreHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One line per score history: its category (not on the dashboard card, which has a title), the
 * latest score, its change since the oldest point, and a graph of the points, oldest to the left.
 */
public class TrendsAdapter extends ArrayAdapter<ScoreHistory> {
    private final int mResource;
    private final boolean mCardMode;

    public TrendsAdapter(Context context, int resource, ArrayList<ScoreHistory> histories, boolean cardMode) {
        super(context, resource, histories);
        mResource = resource;
        mCardMode = cardMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        ScoreHistory history = getItem(position);
        List<ScoreHistory.DataPoint> points = history.data != null ? history.data : new ArrayList<ScoreHistory.DataPoint>();

        TextView title = (TextView) view.findViewById(R.id.trend_title);
        String[] names = getContext().getResources().getStringArray(R.array.score_handle_names);
        title.setText(history.handle != null && history.handle.ordinal() < names.length ? names[history.handle.ordinal()] : "");
        title.setVisibility(mCardMode ? View.GONE : View.VISIBLE);

        TextView score = (TextView) view.findViewById(R.id.trend_score);
        TextView change = (TextView) view.findViewById(R.id.trend_change);
        if (points.isEmpty()) {
            score.setText("");
            change.setText("");
        } else {
            int latest = Math.round(points.get(points.size() - 1).score);
            score.setText(String.format(Locale.getDefault(), "%d", latest));
            change.setText(getContext().getString(R.string.trend_change, latest - Math.round(points.get(0).score)));
        }

        ImageView graph = (ImageView) view.findViewById(R.id.trend_graph);
        graph.setImageBitmap(drawGraph(points));
        return view;
    }

    /**
     * The points joined by a line, spread evenly across, scaled between their lowest and highest
     * score.
     */
    private Bitmap drawGraph(List<ScoreHistory.DataPoint> points) {
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.trend_graph_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.trend_graph_height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        if (points.isEmpty()) {
            return bitmap;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ScoreHistory.DataPoint point : points) {
            min = Math.min(min, point.score);
            max = Math.max(max, point.score);
        }
        if (max - min < 1f) {
            min -= 1f;
            max += 1f;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.trend_line));
        float margin = height * 0.1f;
        float stroke = Math.max(2f, height / 30f);
        Path path = new Path();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.size(); i++) {
            x = points.size() == 1 ? width / 2f : margin + i * (width - 2 * margin) / (points.size() - 1);
            y = height - margin - (points.get(i).score - min) / (max - min) * (height - 2 * margin);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, stroke * 2, paint);
        return bitmap;
    }
}
