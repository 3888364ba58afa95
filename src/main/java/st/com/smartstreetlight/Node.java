package st.com.smartstreetlight;

import java.util.ArrayList;
import java.util.List;

public  class Node {
    List<Node> children;
    String label;

    /**
     * Lists every node reachable from rootNode breadth-first, root first; returns an empty list
     * for null.
     */
    public static  List<Node> returnAllNodes(Node rootNode){
        List<Node> nodeslist = new ArrayList<Node>();

        if (rootNode == null){
            // root node is null, return empty tree
            return nodeslist;
        }

        nodeslist.add(rootNode);

        // The list grows during the loop, so appended nodes are visited too; the contains check
        // stops cycles and shared children from repeating.
        for (int i = 0;i< nodeslist.size();i++){

                // Look at children of any node
                List<Node> children = nodeslist.get(i).getChildren();

                if (children != null){
                    // original children of node being processed
                    for (Node child : children){
                        if (!nodeslist.contains(child)){
                            // node is not contained in added list, add it
                            nodeslist.add(child);
                        }
                    }
                }


        }
        return nodeslist;
    }

    public List<Node> getChildren() {
        return children;
    }


}
