/*
 * Runs a dependency graph of named nodes joined by plain, conditional or tagged edges. start()
 * puts every registered node in pending, and promoteReadyNodes fires those whose incoming edges
 * are satisfied. Firing marks a node done, calls onFire and satisfies its untagged outgoing edges,
 * which can ready further nodes in the same promotion loop. Tagged edges are satisfied only by
 * satisfyTag, which runs another promotion afterwards. Nodes and edges use state 0 for pending and
 * 1 for done or satisfied.
 */
package app.taskgraph;

import java.util.ArrayList;

public final class TaskGraph {

    /**
     * nodes holds each registered node once. ready lists fired nodes in firing order, and pending
     * holds those not yet moved.
     */
    final ArrayList<TaskNode> nodes = new ArrayList<TaskNode>();
    final ArrayList<TaskNode> ready = new ArrayList<TaskNode>();
    final ArrayList<TaskNode> pending = new ArrayList<TaskNode>();

    public TaskGraph() {
    }

    /**
     * TaskNode does not override equals, so duplicates are detected by identity.
     */
    public void addNode(TaskNode node) {
        if (!this.nodes.contains(node)) {
            this.nodes.add(node);
        }
    }

    /**
     * Edges are stored only on the two nodes, and neither node is registered here. Each endpoint
     * still needs addNode to take part in start().
     */
    public void addEdge(TaskNode before, TaskNode after) {
        TaskEdge edge = new TaskEdge(before, after);
        after.addIncoming(edge);
        before.addOutgoing(edge);
    }

    public void addConditionalEdge(TaskNode before, TaskNode after, TaskCondition condition) {
        TaskEdge edge = new TaskEdge(before, after, condition);
        after.addIncoming(edge);
        before.addOutgoing(edge);
    }

    public void addTaggedEdge(TaskNode before, TaskNode after, TaskTag tag) {
        TaskEdge edge = new TaskEdge(before, after, tag);
        after.addIncoming(edge);
        before.addOutgoing(edge);
    }

    /**
     * Only nodes that already fired are scanned. A multiple node marks every unsatisfied outgoing
     * edge with this tag. Otherwise the node marks at most one, and only if it has satisfied no
     * edge yet.
     */
    public void satisfyTag(TaskTag tag) {
        int i;
        for (i = 0; i < this.ready.size(); i++) {
            TaskNode node = this.ready.get(i);
            ArrayList<TaskEdge> out = node.outgoing;
            if (out == null) {
                continue;
            }
            // For example, a single-output node whose untagged edge was satisfied when it fired
            // has satisfied=1, so its tagged edges are skipped.
            if (node.multiple || node.satisfied <= 0) {
                for (final TaskEdge taskEdge : out) {
                    TaskEdge edge = taskEdge;
                    if (edge.state != 1 && edge.tag == tag) {
                        edge.state = 1;
                        node.satisfied++;
                        if (!node.multiple) {
                            break;
                        }
                    }
                }
            }
        }
        promoteReadyNodes();
    }

    // Fires pending nodes until no more of them can fire, moving fired ones to the ready list
    void promoteReadyNodes() {
        boolean moved;
        int i;
        do {
            moved = false;
            // The loop runs backwards so remove(i) does not shift unvisited entries. Passes repeat
            // until one fires nothing, because a late node can ready one visited earlier.
            for (i = this.pending.size() - 1; i >= 0; i--) {
                TaskNode node = this.pending.get(i);
                TaskNode task = node;
                if (task.fire()) {
                    this.pending.remove(i);
                    this.ready.add(node);
                    moved = true;
                }
            }
        }   while (moved);
    }

    /**
     * A second call re-adds every node. Nodes that already fired stay in pending, because fire()
     * refuses state 1.
     */
    public void start() {
        this.pending.addAll(this.nodes);
        promoteReadyNodes();
    }

    /**
     * Subclasses supply isMet. The base version throws NullPointerException.
     */
    public static class TaskCondition {
        final String label;

        public TaskCondition(String label) {
            this.label = label;
        }

        public boolean isMet() {
            throw null;
        }
    }

    /**
     * An edge has a tag, a condition or neither; the three constructors never set both. State 1
     * means satisfied.
     */
    public static class TaskEdge {
        int state = 0;
        final TaskNode from;
        final TaskNode to;
        final TaskTag tag;
        final TaskCondition condition;

        /**
         * A null tag is rejected because a tagless edge is treated as plain, and notifyOutgoing
         * would satisfy it when the node fires.
         */
        TaskEdge(TaskNode before, TaskNode after, TaskTag tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.from = before;
            this.to = after;
            this.tag = tag;
            this.condition = null;
        }

        @Override
        public String toString() {
            // A plain edge prints as, for example, [load -> draw <auto>].
            String label = "auto";
            if (this.tag != null) {
                label = this.tag.label;
            } else if (this.condition != null) {
                label = this.condition.label;
            }
            return "[" + this.from.name + " -> " + this.to.name + " <" + label + ">]";
        }

        TaskEdge(TaskNode before, TaskNode after) {
            this.from = before;
            this.to = after;
            this.tag = null;
            this.condition = null;
        }

        TaskEdge(TaskNode before, TaskNode after, TaskCondition condition) {
            if (condition == null) {
                throw new IllegalArgumentException();
            }
            this.from = before;
            this.to = after;
            this.tag = null;
            this.condition = condition;
        }
    }

    /**
     * multiple lets a node satisfy more than one outgoing edge. requiresAll chooses between all
     * incoming edges and any one. satisfied counts the outgoing edges this node has marked.
     */
    public static class TaskNode {
        final String name;
        final boolean multiple;
        final boolean requiresAll;
        ArrayList<TaskEdge> outgoing;
        ArrayList<TaskEdge> incoming;
        int state = 0;
        int satisfied = 0;

        /**
         * Hook for subclasses. It runs once, after state is set and before outgoing edges are
         * satisfied.
         */
        public void onFire() {
        }

        /**
         * Defaults to a single output that waits for all incoming edges.
         */
        public TaskNode(String name) {
            this(name, false, true);
        }

        void addIncoming(TaskEdge edge) {
            if (this.incoming == null) {
                this.incoming = new ArrayList<TaskEdge>();
            }
            this.incoming.add(edge);
        }

        void addOutgoing(TaskEdge edge) {
            if (this.outgoing == null) {
                this.outgoing = new ArrayList<TaskEdge>();
            }
            this.outgoing.add(edge);
        }

        /**
         * A node with no incoming edges is ready at once. With edge states [1,0], requiresAll
         * gives false and any-mode gives true.
         */
        final boolean isReady() {
            if (this.incoming == null) {
                return true;
            }
            if (this.requiresAll) {
                for (final TaskEdge taskEdge : this.incoming) {
                    if (taskEdge.state != 1) {
                        return false;
                    }
                }
                return true;
            }
            for (final TaskEdge taskEdge : this.incoming) {
                if (taskEdge.state == 1) {
                    return true;
                }
            }
            return false;
        }

        final boolean fire() {
            // Setting state before onFire means a nested promotion triggered from onFire cannot
            // fire this node twice.
            if (this.state == 1 || !isReady()) {
                return false;
            }
            this.state = 1;
            onFire();
            notifyOutgoing();
            return true;
        }

        // Satisfies untagged outgoing edges whose condition, if any, is met
        final void notifyOutgoing() {
            ArrayList<TaskEdge> out = this.outgoing;
            if (out == null) {
                return;
            }
            for (final TaskEdge taskEdge : out) {
                TaskEdge edge = taskEdge;
                if (edge.tag != null) {
                    continue;
                }
                // The condition is checked only here, at fire time; an unmet edge is never
                // rechecked later.
                if (edge.condition != null && !edge.condition.isMet()) {
                    continue;
                }
                this.satisfied++;
                edge.state = 1;
                // When B and C both qualify, a single-output node satisfies only the edge added
                // first.
                if (!this.multiple) {
                    return;
                }
            }
        }

        public TaskNode(String name, boolean multiple, boolean all) {
            this.name = name;
            this.multiple = multiple;
            this.requiresAll = all;
        }

        @Override
        public String toString() {
            return "[" + this.name + " " + this.state + "]";
        }
    }

    /**
     * satisfyTag matches tags by identity, so a new TaskTag with the same label does not match.
     */
    public static class TaskTag {
        final String label;

        public TaskTag(String label) {
            this.label = label;
        }
    }
}
