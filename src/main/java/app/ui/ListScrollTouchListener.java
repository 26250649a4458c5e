/*
 * Tells a tap on the lap list apart from a scroll. On a down it stores the list's vertical scroll
 * offset, and a move of at least one pixel replaces that with NaN. An up that still holds a number
 * toggles the owner's displayMode between Average and Maximum, refreshes the adapter and relabels
 * the speed header. Every path returns false, so the ListView still receives each event and
 * scrolls.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenmeno.cycling.R;

/**
 * ラップ一覧のタッチリスナー実装。
 * <pre>
 *   速度（平均・最大）の表示切替更新処理を行う。
 * </pre>
 * */
public final class ListScrollTouchListener implements View.OnTouchListener {
  /**タッチダウン開始位置*/
  public float touchStartOffset;
  /**参照する他Viewへのリンク*/
  public final LapListView owner;
  /**参照するListViewへのリンク*/
  public final ListView listView;

  /**
   * <b>コンストラクタ</b>
   * @param owner 参照する他Viewのインスタンス
   * @param listView 参照するListViewのインスタンス
   * */
  public ListScrollTouchListener(LapListView owner, ListView listView) {
    this.owner = owner;
    this.listView = listView;
  }

  @Override
  /**タッチ操作ハンドリング処理*/
  public final boolean onTouch(View v, MotionEvent m) {
    //イベントアクション種別の取得
    int action = m.getAction();
    //参照する他Viewインスタンス
    LapListView p = owner;
    //リストView上の現在のスクロールオフセット位置(縦)の取得
    float currentOffset = p.listView.computeVerticalScrollOffset();
    p.getContext();
    m.getAction();
    //タッチダウンした場合、オフセット値を保持して終わり
    if (action == MotionEvent.ACTION_DOWN) {
      //タッチスタート時のリストView上でのオフセット位置を保持
      this.touchStartOffset = currentOffset;
      // Returning false leaves the down event to the ListView so scrolling can start.
      return false;
    } else if (action == MotionEvent.ACTION_MOVE) {
      //スクロールオフセットが変化した場合
      if (!Float.isNaN(this.touchStartOffset) && (Math.abs(currentOffset -
              this.touchStartOffset) >= 1.0F)) {
        //スクロールされたので、タッチスタート時のオフセット位置をクリア
        this.touchStartOffset = Float.NaN;
        p.getContext();
        // Once the offset is NaN, later moves skip this check and the following up does nothing. A
        // smaller move, for example from 120 to 120.5, keeps the tap alive.
        return false;
      }
    } else {
      //スクロールせずに指を離した場合
      if (action == MotionEvent.ACTION_UP && (!Float.isNaN(this.touchStartOffset))) {
        //現在の速度表示モードを判定して Average⇔Max の切替を行う
        if (p.displayMode == AverageMode.Average) {
          // Any other displayMode is left as it is, and then neither label branch below applies.
          p.displayMode = AverageMode.Maximum;
        } else if (p.displayMode == AverageMode.Maximum) {
          p.displayMode = AverageMode.Average;
        }

        //画面更新
        ((BaseAdapter) this.listView.getAdapter()).
                notifyDataSetChanged();

        //平均速度/最大速度のラベルを更新
        if (p.displayMode == AverageMode.Average) {
          p.averageLabel.setText(R.string.av);
        } else if (p.displayMode == AverageMode.Maximum) {
          p.averageLabel.setText(R.string.mx);
        }
      }
    }
    return false;
  }
}
