package tortatec.apps.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the given list itself, so callers change it and then call notifyDataSetChanged. Each row
 * shows a file's name and size.
 */
public class MyAdapter extends ArrayAdapter<FileValues> {
  public MyAdapter(Context context, ArrayList<FileValues> values) {
    super(context, android.R.layout.simple_list_item_2, values);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null)
      row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
    FileValues values = getItem(position);
    ((TextView) row.findViewById(android.R.id.text1)).setText(values.fileName);
    ((TextView) row.findViewById(android.R.id.text2)).setText(values.fileSize);
    return row;
  }
}
