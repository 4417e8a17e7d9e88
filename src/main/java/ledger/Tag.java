package ledger;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.db.CursorReader;

/**
 * 标签实体，映射表 tag。parentId 为空或 0 的是标签分组，其余挂在分组下。
 */
public class Tag {
    public static final String TABLE_NAME = "tag";

    @SerializedName("tagId")
    public Integer id;
    @SerializedName("name")
    public String name;
    @SerializedName("color")
    public Integer color;
    @SerializedName("parentId")
    public Integer parentId;

    /** In memory only: a chosen tag, or a collapsed group. */
    public boolean selected;
    public List<Tag> children = new ArrayList<>();

    public static Tag fromCursor(Cursor cursor) {
        Tag tag = new Tag();
        tag.id = CursorReader.getInteger(cursor, "tagId");
        tag.name = CursorReader.getString(cursor, "name");
        tag.color = CursorReader.getInteger(cursor, "color");
        tag.parentId = CursorReader.getInteger(cursor, "parentId");
        return tag;
    }

    public boolean hasParent() {
        return parentId != null && parentId > 0;
    }

    /**
     * Returns the groups with their tags as children, in list order. The children are rebuilt on
     * each call; a tag whose group is missing stays at the top level.
     */
    public static List<Tag> buildTree(List<Tag> flatList) {
        List<Tag> top = new ArrayList<>();
        for (Tag tag : flatList) {
            tag.children = new ArrayList<>();
        }
        for (Tag tag : flatList) {
            Tag parent = null;
            if (tag.hasParent()) {
                for (Tag candidate : flatList) {
                    if (tag.parentId.equals(candidate.id)) parent = candidate;
                }
            }
            if (parent != null) parent.children.add(tag);
            else top.add(tag);
        }
        return top;
    }

    /**
     * The tree for a search: a group whose name contains the query keeps all its tags, other
     * groups keep the matching tags only, and groups left empty are dropped. Groups are copies;
     * the tags are the same objects, so their selection carries over.
     */
    public static List<Tag> filterTree(List<Tag> flatList, String query) {
        List<Tag> result = new ArrayList<>();
        for (Tag group : buildTree(flatList)) {
            boolean groupMatches = group.name != null && group.name.contains(query);
            Tag copy = new Tag();
            copy.id = group.id;
            copy.name = group.name;
            copy.color = group.color;
            copy.parentId = group.parentId;
            for (Tag child : group.children) {
                if (groupMatches || child.name != null && child.name.contains(query)) copy.children.add(child);
            }
            if (!copy.children.isEmpty()) result.add(copy);
        }
        return result;
    }
}
