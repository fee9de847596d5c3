/*
 * Holds one recorded action as a document in the Elasticsearch index traces. The message listener
 * builds it from a queued message and saves it through the trace service. Most string fields are
 * mapped as Keyword, so Elasticsearch stores and matches each value whole rather than splitting it
 * into words. dateHeure is the only date field and attributes the only nested one.
 */
package ma.omnishore.tracing.domain;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.Map;

import ma.omnishore.tracing.util.TraceConstants;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.DateFormat;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

@Document(indexName = "traces")
public class Trace {

    @Id
    private String id;

    /**
     * Copied from the message's mode; when it equals the edit mode ignoring case, the listener
     * also fills traceCompare.
     */
    @Field(type = FieldType.Keyword)
    private String mode;

    @Field(type = FieldType.Keyword)
    private String uorg;

    @Field(type = FieldType.Keyword)
    private String user;

    /**
     * The index mapping and the JSON output share one pattern, and JSON output uses the default
     * time zone constant, so stored and returned strings have the same shape.
     */
    @Field(type = FieldType.Date, format = DateFormat.custom, pattern = TraceConstants.DEFAULT_DATE_TIME_FORMAT)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = TraceConstants.DEFAULT_DATE_TIME_FORMAT, timezone=TraceConstants.DEFAULT_TIME_ZONE)
    private Date dateHeure;

    @Field(type = FieldType.Keyword)
    private String action;

    @Field(type = FieldType.Keyword)
    private String actionLabel;

    /**
     * Flat map from a metadata key path, such as Order->k, to the value seen there; a key seen
     * more than once holds its values joined by the list separator.
     */
    @Field(type = FieldType.Nested)
    private Map<String, String> attributes;

    /**
     * JSON array text with one object per argument, each keyed by the argument's class type; as a
     * single Keyword it can only be matched as a whole string.
     */
    @Field(type = FieldType.Keyword)
    private String argsBefore;

    @Field(type = FieldType.Keyword)
    private String argsAfter;

    /**
     * JSON array text of comparison results, one per argument; stays null unless the trace was
     * recorded in edit mode.
     */
    @Field(type = FieldType.Keyword)
    private String traceCompare;

    public Trace() {
    }

    /**
     * Leaves mode, actionLabel, argsBefore, argsAfter and traceCompare null.
     */
    public Trace(String id, String uorg, String user, Date dateHeure, String action, Map<String, String> attributes) {
        this.id = id;
        this.uorg = uorg;
        this.user = user;
        this.dateHeure = dateHeure;
        this.action = action;
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUorg() {
        return uorg;
    }

    public void setUorg(String uorg) {
        this.uorg = uorg;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDateHeure() {
        return dateHeure;
    }

    public void setDateHeure(Date dateHeure) {
        this.dateHeure = dateHeure;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getArgsBefore() {
        return argsBefore;
    }

    public void setArgsBefore(String argsBefore) {
        this.argsBefore = argsBefore;
    }

    public String getArgsAfter() {
        return argsAfter;
    }

    public void setArgsAfter(String argsAfter) {
        this.argsAfter = argsAfter;
    }

    public String getTraceCompare() {
        return traceCompare;
    }

    public void setTraceCompare(String traceCompare) {
        this.traceCompare = traceCompare;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
