/*
 * Builds a list row for a saved screen set. It inflates the screen_set_item layout into itself,
 * pads all sides by the default margin and uses the rect drawable as background. The owner stores
 * a file name on it. The getters find the button and two text views by id on every call.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;

public final class FileItemView extends FrameLayout
{
	public String fileName;
    public FileItemView(Context context)
    {
        super(context);
        setup(context);
    }

    private void setup(Context context)
    {
        // LayoutParams here resolves to FrameLayout.LayoutParams through inheritance, giving full
        // width and content height.
        ViewGroup.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(padding, padding, padding, padding);
        // The getters look up children by id, so they depend on this inflation having run in the
        // constructor.
        inflate(context, R.layout.screen_set_item, this);
        setBackgroundResource(R.drawable.rect);
    }

    public Button getButton()
    {
        return (Button) super.findViewById(R.id.button);
    }

    public String getFileName()
    {
        return fileName;
    }

    public TextView getScreenTextView()
    {
        return (TextView) super.findViewById(R.id.text_screen);
    }

    public TextView getValuesTextView()
    {
        return (TextView) super.findViewById(R.id.text_values);
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

}
