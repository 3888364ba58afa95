/*
 * Fragment that builds a fixed sample tree with AndroidTreeView, places it in the layout's
 * container, and offers expand-all and collapse-all in its options menu. Root Node holds Node A
 * and Node B. Node A holds Node A.1, whose children are a nested chain starting at A.1.1 (built by
 * fillDownloadsFolder) followed by A.1.2 to A.1.5. Node B holds B.1 to B.3. The tree's expansion
 * state is saved as a string under "tState" and restored when the view is created again.
 */
package st.com.smartstreetlight;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class TreeView extends Fragment {
	private TextView statusBar;
	private AndroidTreeView tView;
	/**
	 * Controls the recursion in fillDownloadsFolder and is never reset. On the same fragment
	 * instance a second onCreateView starts with counter 6, adds only "Node A.1.1.6" under A.1
	 * (counter becomes 7, and 7<6 fails), and stops.
	 */
	private int counter =0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is not invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent and without attaching, because the fragment returns the view and
		// the system attaches it.
		View view = inflater.inflate(R.layout.fragment_default, null, false);
		ViewGroup containerView = (ViewGroup) view.findViewById(R.id.container);

		TreeNode root = TreeNode.root();

		TreeNode parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Root Node"));
		// Array slots do not follow build order: [0] is A, [1] is B, [2] is A.1, and [3] and [4]
		// are A.1.2 and A.1.3.
		TreeNode[] children = new TreeNode[5];
		children[0] = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A"));
		
		children[2] =new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A.1"));

		children[3] =new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A.1.2"));
		children[4] =new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A.1.3"));
		TreeNode folder1 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering,"Node A.1.4"));
		TreeNode folder2 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering,"Node A.1.5"));
		
		// Runs before addChildren, so the A.1.1 chain becomes A.1's first child and the other four
		// nodes follow it.
		fillDownloadsFolder(children[2]);
		children[2].addChildren(children[3],children[4],folder1,folder2);
		children[1] = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node B"));
		TreeNode child1 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node B.1"));
		TreeNode child2 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node B.2"));
		TreeNode child3 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node B.3"));
		children[1].addChildren(child1, child2, child3);
		children[0].addChild(children[2]);
		parent.addChildren(children[0], children[1]);
		root.addChildren(parent);
		tView = new AndroidTreeView(getActivity(), root);
		tView.setDefaultAnimation(true);
		tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		tView.setDefaultViewHolder(IconTreeItemHolder.class);
		tView.setDefaultNodeClickListener(nodeClickListener);
		tView.setDefaultNodeLongClickListener(nodeLongClickListener);
		containerView.addView(tView.getView());

		// Restoring is done after the view is built and added. Since the tree is the same fixed
		// structure every time, the saved state matches the rebuilt nodes.
		if (savedInstanceState != null) {
			String state = savedInstanceState.getString("tState");
			if (!TextUtils.isEmpty(state)) {
				tView.restoreState(state);
			}
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_ble__sensor_node__tree_view, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.expandAll:
				tView.expandAll();
				break;
	
			case R.id.collapseAll:
				tView.collapseAll();
				break;
		}
		// Returns true for every item, including ones that match no case.
		return true;
	}

	private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
		@Override
		public void onClick(TreeNode node, Object value) {
			
		}
	};

	private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
		@Override
		public boolean onLongClick(TreeNode node, Object value) {
			return true;
		}
	};

	// Builds a chain of nested nodes "Node A.1.1", "Node A.1.1.1" ... "Node A.1.1.5".
	private void fillDownloadsFolder(TreeNode downloads) {
		// Counter 0 adds "Node A.1.1", sets counter to 1, and recurses into the new node. After
		// that, each call labels its node with the current counter and then increments it: 1 gives
		// "Node A.1.1.1" and counter 2, and so on, until 5 gives "Node A.1.1.5" and counter 6,
		// where 6<6 ends the recursion.
		if(counter==0)
		{
			TreeNode downloadsPhoto = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A.1.1"));
			downloads.addChild(downloadsPhoto);
			counter++;
			fillDownloadsFolder(downloadsPhoto);
		}
		else
		{
			TreeNode downloadsPhoto = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_wifi_tethering, "Node A.1.1."+counter++));
			downloads.addChild(downloadsPhoto);
			if(counter<6)
				fillDownloadsFolder(downloadsPhoto);
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the "tState" key that onCreateView reads back.
		outState.putString("tState", tView.getSaveState());
	}
}
