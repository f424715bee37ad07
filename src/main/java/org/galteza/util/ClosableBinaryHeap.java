/*
 * Stores object values under long keys in an AVL tree while the map is open, and can flatten it
 * into a read-only array heap. put walks down the tree like a plain binary search tree, attaches a
 * new leaf, then calls rebalance, which climbs towards the root and rotates any node whose subtree
 * heights differ by two. Each node caches its height, and setLeft/setRight clear that cache, so
 * inserts and rotations mark the nodes they touch as stale. getClosedClone lays the tree out
 * breadth-wise in arrays, with the root at index 1 and the children of i at 2i and 2i+1.
 * ClosedHeapMap looks keys up with the same index arithmetic; only the closed form lists keys, and
 * neither form supports remove.
 */
package org.galteza.util;

/**
 * A <code>LongMap</code> backed by a self-balancing (AVL) binary tree, which can be
 * copied into a read-only array-based heap with {@link #getClosedClone}.
 */
public class ClosableBinaryHeap implements LongMap {

    /**
     * Null while the map is empty; a rotation that reaches the top replaces it through setAsRoot.
     */
    private AvlNode root;
    /**
     * Counts distinct keys: put raises it only when it attaches a new node, not when it replaces
     * the value of an existing key.
     */
    private int size;

    /**
     * Create an empty <code>LongMap</code>.
     */
    public ClosableBinaryHeap() {
    }

    /**
     * Create a <code>LongMap</code> initialized from another <code>LongMap</code>
     *
     * @param map The map to copy into this one
     */
    public ClosableBinaryHeap(LongMap map) {
        // Copies entry by entry through put, so the source must support keyArray; an open
        // ClosableBinaryHeap throws there, while its closed clone works.
        long[] keys = map.keyArray();
        for (int i=0;i<keys.length;i++)
            put(keys[i],map.get(keys[i]));
    }

    public Object put(long key, Object val) {
        // Insert the value like you would into a normal binary search tree
        if (root==null) {
            root=new AvlNode(key,val);
            size++;
            return null;
        }
        // An equal key ends the descent and replaces the value in place, returning the old one
        // without changing size or the tree shape.
        AvlNode node=root;
        while (true) {
            if (key<node.key) {
                AvlNode nnode=node.left();
                if (nnode!=null)
                    node=nnode;
                else {
                    node.setLeft(new AvlNode(key,val));
                    break;
                }
            } else if (key>node.key) {
                AvlNode nnode=node.right();
                if (nnode!=null)
                    node=nnode;
                else {
                    node.setRight(new AvlNode(key,val));
                    break;
                }
            } else {
                Object old=node.val;
                node.val=val;
                return old;
            }
        }
        // node is the parent of the new leaf and held at most one child before, so its balance is
        // now -1, 0 or 1 and checking starts one level up. Example: inserting 3, 2, 1 attaches 1
        // under 2, and rebalance starts at 3.
        rebalance(node.parent());
        size++;
        return null;
    }

    /**
     * Same rule as the copying constructor; keys already present have their values overwritten.
     */
    public void putAll(LongMap map) {
        long[] keys=map.keyArray();
        for (int i=0;i<keys.length;i++)
            put(keys[i],map.get(keys[i]));
    }

    // Walk up from this node to the root, rotating nodes round
    // into their correct positions where the tree is unbalanced
    private void rebalance(AvlNode node) {
        while (node!=null) {
            // Read before any rotation, because setLeft/setRight on the rotated nodes overwrite
            // node's parentNode.
            AvlNode parent=node.parent();
            AvlNode repl=null;
            if (node.balance() == -2) {
                // Left-left case: after inserting 3, 2, 1, node 3 has balance -2 and its left
                // child 2 has -1. 2 becomes the subtree root with 3 as its right child, and 2's
                // old right subtree moves to 3's left.
                if (node.left().balance() == -1) {
                    // Single rotation
                    AvlNode X=node;
                    AvlNode Z=node.left();
                    AvlNode Zb=Z.left();
                    AvlNode Xb=Z.right();
                    X.right();
                    Z.setRight(X);
                    X.setLeft(Xb);
                    repl=Z;
                } else if (node.left().balance() == 1) {
                    // Double rotation
                    AvlNode X=node;
                    AvlNode Z=node.left();
                    // Left-right case: after inserting 3, 1, 2, node 3 has -2 and its left child 1
                    // has +1. 2 is lifted above both, with 1 on its left and 3 on its right; 2's
                    // old left goes to 1's right and its old right to 3's left.
                    AvlNode Y=node.left().right();
                    Z.left();
                    AvlNode Zb=Y.left();
                    AvlNode Yb=Y.right();
                    X.right();
                    Z.setRight(Zb);
                    X.setLeft(Yb);
                    Y.setLeft(Z);
                    Y.setRight(X);
                    repl=Y;
                }
            } else if (node.balance() == 2) {
                // Mirror of the left-left case: inserting 1, 2, 3 lifts 2 and makes 1 its left
                // child.
                if (node.right().balance() == 1) {
                    AvlNode X=node;
                    AvlNode Z=node.right();
                    AvlNode Zb=Z.right();
                    AvlNode Xb=Z.left();
                    X.left();
                    Z.setLeft(X);
                    X.setRight(Xb);
                    repl=Z;
                } else if (node.right().balance() == -1) {
                    // Mirror of the left-right case: inserting 1, 3, 2 lifts 2 above 1 and 3.
                    AvlNode X=node;
                    AvlNode Z=node.right();
                    AvlNode Y=node.right().left();
                    Z.right();
                    AvlNode Zb=Y.right();
                    AvlNode Yb=Y.left();
                    X.left();
                    Z.setLeft(Zb);
                    X.setRight(Yb);
                    Y.setRight(Z);
                    Y.setLeft(X);
                    repl=Y;
                }
            }
            // The parent's child pointer still refers to node, because the rotation never touched
            // the parent, so the comparison finds which side to reattach. With no parent, the
            // replacement becomes the map's root.
            if (repl!=null) {
                if (parent==null)
                    repl.setAsRoot();
                else if (parent.left()==node)
                    parent.setLeft(repl);
                else if (parent.right()==node)
                    parent.setRight(repl);
            }
            node=parent;
        }
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public Object get(long key) {
        AvlNode node=root;
        if (node!=null) {
            while (true) {
                if (key<node.key) {
                    node=node.left();
                    if (node==null)
                        return null;
                } else if (key>node.key) {
                    node=node.right();
                    if (node==null)
                        return null;
                } else {
                    return node.val;
                }
            }
        }
        return null;
    }

    public boolean containsKey(long key) {
        // A key whose value is null is therefore reported as absent.
        return get(key)!=null;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size==0;
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    public Object remove(long key) {
        throw new UnsupportedOperationException(strings[2]);
    }

    public void clear() {
        root=null;
        size=0;
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    public void close() {
        throw new UnsupportedOperationException(strings[3]);
    }

    public LongMap getClosedClone() {
        // A node at depth d (the root is depth 1) has an index below 2^d, so 2^height slots hold
        // every node. Example: height 3 gives 8 slots, indices 1 to 7, and index 0 stays unused.
        // An empty tree gets 2 slots so that index 1 can hold the end marker.
        int capacity=(root==null)?2:(int)Math.pow(2,root.height());
        long[] keys=new long[capacity];
        Object[] val=new Object[capacity];
        fillArrays(1,root,keys,val);
        return new ClosedHeapMap(keys,val,size);
    }

    /**
     * Preorder walk. A missing child whose index falls inside the array gets Long.MIN_VALUE, the
     * marker at which ClosedHeapMap's fillKeys and containsKey stop.
     */
    private void fillArrays(int idx, AvlNode node, long[] keys, Object[] val) {
        if (node==null) {
            if (idx<keys.length)
                keys[idx]=Long.MIN_VALUE;
            return;
        }
        keys[idx]=node.key;
        val[idx]=node.val;
        fillArrays(idx*2,node.left(),keys,val);
        fillArrays((idx*2)+1,node.right(),keys,val);
    }

    // for debugging - prints out the tree
    public void dump() {
        System.out.println();
        if (root==null)
            System.out.println(strings[0]);
        else
            dumpNode(root,0);
        System.out.println();
    }

    private void dumpNode(AvlNode node, int indent) {
        if (node==null)
            return;
        // The right subtree is printed first, so the output shows the tree on its side, with
        // larger keys higher up and each level indented two more.
        dumpNode(node.right(),indent+2);
        System.out.println(strings[1].substring(0,indent)+node);
        dumpNode(node.left(),indent+2);
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException always
     */
    public long[] keyArray() {
        throw new UnsupportedOperationException(strings[4]);
    }

    private final class AvlNode {
        public long key;
        public Object val;
        private AvlNode parentNode;
        private AvlNode leftChild;
        private AvlNode rightChild;
        /**
         * 0 means stale and forces height() to recompute; a new leaf starts at 1.
         */
        private byte cachedHeight;

        private static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };

        public AvlNode(long key, Object val) {
            this.key=key;
            this.val=val;
            this.cachedHeight=1;
        }

        // Get the height of this node. Do this lazily by only recalculating the
        // height if cachedHeight==0
        public byte height() {
            // Recomputing recurses into stale children and then clears the parent's cache. As
            // rebalance reads heights one level higher on each step, the change from an insert
            // climbs with it.
            if (cachedHeight==0) {
                byte l=(leftChild==null)?0:leftChild.height();
                byte r=(rightChild==null)?0:rightChild.height();
                cachedHeight=(byte)(1+Math.max(l,r));
                if (parentNode!=null) {
                    parentNode.cachedHeight=0;
                }
            }
            return cachedHeight;
        }

        // Height of the right subtree minus height of the left subtree
        public int balance() {
            // Negative means left-heavy. rebalance acts only at exactly -2 or 2.
            byte l=(leftChild==null)?0:leftChild.height();
            byte r=(rightChild==null)?0:rightChild.height();
            return r-l;
        }

        public AvlNode left() {
            return leftChild;
        }

        public AvlNode right() {
            return rightChild;
        }

        public AvlNode parent() {
            return parentNode;
        }

        // Set the left child and make this node its parent
        public void setLeft(AvlNode n) {
            leftChild=n;
            if (n!=null)
                n.parentNode=this;
            cachedHeight=0; // invalidate cached height, if it had one
        }

        // Set the right child and make this node its parent
        public void setRight(AvlNode n) {
            rightChild=n;
            if (n!=null)
                n.parentNode=this;
            cachedHeight=0; // invalidate cached height, if it had one
        }

        /**
         * Also writes the enclosing map's root field, which is how a rotation at the top replaces
         * the root.
         */
        public void setAsRoot() {
            this.parentNode=null;
            root=this;
        }

        public String toString() {
            return strings[3]+key+strings[2]+val+strings[0]+(int)height()+
                (balance()==-2?strings[1]:(balance()==2?strings[4]:""))+
                "";
        }

        private static char[] toChars(String s) {
            char[] cs=s.toCharArray();
            if (cs.length==1)
                cs[0]^=0x52;
            return cs;
        }

        private static String decode(char[] cs) {
            for (int i=0;i<cs.length;i++) {
                int k;
                switch (i%5) {
                    case 0: k=69; break;
                    case 1: k=19; break;
                    case 2: k=20; break;
                    case 3: k=61; break;
                    default: k=82; break;
                }
                cs[i]=(char)(cs[i]^k);
            }
            return new String(cs).intern();
        }
    }

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    private static char[] toChars(String s) {
        char[] cs=s.toCharArray();
        if (cs.length==1)
            cs[0]^=0x3f;
        return cs;
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, then interns the result.
     */
    private static String decode(char[] cs) {
        for (int i=0;i<cs.length;i++) {
            int k;
            switch (i%5) {
                case 0: k=4; break;
                case 1: k=42; break;
                case 2: k=105; break;
                case 3: k=113; break;
                default: k=63; break;
            }
            cs[i]=(char)(cs[i]^k);
        }
        return new String(cs).intern();
    }

    /**
     * Read-only snapshot built by getClosedClone: every mutator throws except close, which does
     * nothing.
     */
    private static class ClosedHeapMap implements Cloneable, LongMap {

        private long[] keys;
        private Object[] val;
        private int size;
        ClosedHeapMap(long[] keys, Object[] val, int size) {
            this.keys=keys;
            this.val=val;
            this.size=size;
        }

        public Object put(long key, Object val) {
            throw new UnsupportedOperationException(strings[1]);
        }

        public void putAll(LongMap map) {
            throw new UnsupportedOperationException(strings[1]);
        }

        public Object remove(long key) {
            throw new UnsupportedOperationException(strings[2]);
        }

        public void clear() {
            throw new UnsupportedOperationException(strings[0]);
        }

        public void close() {
        }

        /**
         * i+=i+1 moves to 2i+1, the right child, and i+=i moves to 2i, the left child. Example:
         * keys 1, 2, 3 are stored at indices 2, 1, 3; looking up 3 checks index 1 (2 < 3) and then
         * index 3, returning val[3].
         */
        public Object get(long key) {
            int i=1;
            while (i<keys.length) {
                if (keys[i]==key)
                    return val[i];
                else if (keys[i]<key)
                    i+=i+1;
                else
                    i+=i;
            }
            return null;
        }

        public long[] keyArray() {
            long[] array=new long[size];
            fillKeys(array,1,0);
            return array;
        }

        /**
         * In-order walk, so keys come out in ascending order. It returns the next free position in
         * array and stops at the end of the slots, at a marker, or once array is full.
         */
        private int fillKeys(long[] array, int idx, int start) {
            if (idx<keys.length && start<array.length && keys[idx]!=Long.MIN_VALUE) {
                int l=fillKeys(array,idx*2,start);
                array[l++]=keys[idx];
                return fillKeys(array,(idx*2)+1,l);
            }
            return start;
        }

        public int size() {
            return size;
        }

        public boolean isEmpty() {
            return size==0;
        }

        public boolean containsKey(long key) {
            int i=1;
            // Unlike get, the search also stops at the Long.MIN_VALUE marker left by fillArrays.
            while (i<keys.length && keys[i]!=Long.MIN_VALUE) {
                if (keys[i]==key)
                    return true;
                else if (keys[i]<key)
                    i+=i+1;
                else
                    i+=i;
            }
            return false;
        }

        public Object clone() {
            try {
                // Object.clone copies fields shallowly, so the clone shares the keys and val
                // arrays with this map.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        private static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };

        private static char[] toChars(String s) {
            char[] cs=s.toCharArray();
            if (cs.length==1)
                cs[0]^=0x36;
            return cs;
        }

        private static String decode(char[] cs) {
            for (int i=0;i<cs.length;i++) {
                int k;
                switch (i%5) {
                    case 0: k=25; break;
                    case 1: k=96; break;
                    case 2: k=17; break;
                    case 3: k=84; break;
                    default: k=54; break;
                }
                cs[i]=(char)(cs[i]^k);
            }
            return new String(cs).intern();
        }
    }


}
