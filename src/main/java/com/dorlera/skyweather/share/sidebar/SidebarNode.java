package com.dorlera.skyweather.share.sidebar;

import java.util.List;

/**
 * Tree node whose position is -1 until assigned; depth is also -1 and is never changed here.
 */
public abstract class SidebarNode {
    //  Variables
    private int position = -1;
    private SidebarNode parent;
    private int depth = -1;
    
    //  Constructors
    protected SidebarNode() {
    }
    
    protected SidebarNode(SidebarNode parent) {
        this.parent = parent;
    }
    
    /**
     * Returns the measured size of this node's child for the given measure specs.
     */
    public abstract int measureChild(int widthMeasureSpec, int heightMeasureSpec);
    
    /**
     * Get the children of this node
     * 
     * @return the children of this node
     */
    public abstract List<SidebarNode> getChildren();
    
    public SidebarNode getParent() {
        return parent;
    }
    
    /**
     * Reset the position of this node and all its children to -1
     */
    public void reset() {
        setPosition(-1);
        
        List<SidebarNode> children = getChildren();
        if (children == null) {
            return;
        }
        for (SidebarNode child : children) {
            child.reset();
        }
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setParent(SidebarNode parent) {
        this.parent = parent;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
}
