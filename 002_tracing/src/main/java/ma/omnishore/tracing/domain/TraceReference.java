/*
 * Describes each attribute key that traces of an action carry, with its display label and value
 * type, as one document per action and key pair.
 */
package ma.omnishore.tracing.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * Attribute reference stored in the "trace-references" index: the label and value type of one
 * attribute key of an action. The listener builds the id as action/key.
 */
@Document(indexName = "trace-references")
public class TraceReference {

    /**
     * The id joins action and key, such as invoice.update/Invoice->amount, so a repeated attribute
     * of the same action overwrites its document instead of adding another.
     */
    @Id
    private String id;

    /**
     * Kept as its own keyword field beside the id, so references can be found by action, as
     * findByAction does in the tests.
     */
    @Field(type = FieldType.Keyword)
    private String action;

    @Field(type = FieldType.Keyword)
    private String key;

    @Field(type = FieldType.Keyword)
    private String label;

    /**
     * DATE, DOUBLE, LONG, INTEGER, FLOAT, or null for an untyped attribute.
     */
    @Field(type = FieldType.Keyword)
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
