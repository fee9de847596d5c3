/*
 * Maps one traced action's key and display label to an Elasticsearch document, so each action is
 * kept once however many traces name it.
 */
package ma.omnishore.tracing.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * Traced action stored in the "trace-actions" index; the key is the document id, so saving the
 * same action twice keeps one document.
 */
@Document(indexName = "trace-actions")
public class TraceAction {

    /**
     * The Keyword type stores the key unanalysed, so look-ups match the exact string, such as
     * invoice.update.
     */
    @Id
    @Field(type = FieldType.Keyword)
    private String key;

    @Field(type = FieldType.Keyword)
    private String label;

    public TraceAction() {
    }

    /**
     * Saving again with an existing key overwrites the label of that one document.
     */
    public TraceAction(String key, String label) {
        this.key = key;
        this.label = label;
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
}
