package app.ui;

public interface PageListener {

    void onPageChanged(int index);

}
