package st.com.smartstreetlight;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * View of one tree node: the icon text (a string resource that tells the depth) beside the
 * node's label. AndroidTreeView builds it from its class, so it keeps the Context constructor.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

	public IconTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItem value) {
		TextView tvNode = new TextView(context);
		tvNode.setPadding(8, 8, 8, 8);
		tvNode.setText(context.getString(value.icon) + "  " + value.text);
		return tvNode;
	}

	public static class IconTreeItem {
		public int icon;
		public String text;

		public IconTreeItem(int icon, String text) {
			this.icon = icon;
			this.text = text;
		}
	}
}
