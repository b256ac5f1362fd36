package com.sybase.odata.producer.osdl;

/**
 * A navigation property of an entity along an association; the list of them is linked by
 * siblings.
 */
public class NavigateNode extends OSDLNode {
    private final String association;
    private final String navProp;
    private final Boolean fromPrincipal;
    /**
     * next is not final, so addSibling can link later navigates onto the tail.
     */
    private NavigateNode next;

    NavigateNode(StringNode association, StringNode navProp) {
        this(association, navProp, null);
    }

    NavigateNode(StringNode association, StringNode navProp, Boolean fromPrincipal) {
        this.association = association.getValue();
        this.navProp = navProp.getValue();
        this.fromPrincipal = fromPrincipal;
    }

    /**
     * Adds a navigation property at the end of this list.
     */
    void addSibling(NavigateNode sibling) {
        // Walks to the tail on each call, which keeps written order; adding n siblings one at a
        // time takes O(n²) steps.
        NavigateNode last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = sibling;
    }

    public String getAssociation() {
        return association;
    }

    public String getNavProp() {
        return navProp;
    }

    /**
     * @return true for "from principal", false for "from dependent", null when not written
     */
    public Boolean getFromPrincipal() {
        return fromPrincipal;
    }

    public NavigateNode getNext() {
        return next;
    }
}
