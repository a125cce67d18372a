package com.velsavan.domain;

import com.velsavan.kit.TagKit;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Collects tag numbers and folds them into a long bitmask on top of a starting value.
 */
public class TagModel {
    
    @Getter
    private final List<Integer> tags = new ArrayList<>();
    
    private long value;
    
    public TagModel (long value, int tag) {
        this.tags.add(tag);
        this.value = value;
    }
    
    public TagModel (int tag) {
        this.tags.add(tag);
        this.value = 0L;
    }
    
    public TagModel add (int tag) {
        // Skips a tag already listed or already set in the starting value, so value() does not add
        // the same bit twice.
        if (tags.contains(tag) || TagKit.contain(value, tag)) {
            return this;
        }
        tags.add(tag);
        return this;
    }
    
    /**
     * Sets every listed tag's bit in the stored value; a bit already set is left as it is.
     */
    public long value () {
        for (Integer tag : tags) {
            this.value = TagKit.add(this.value, tag);
        }
        return this.value;
    }
    
}
