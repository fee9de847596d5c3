/*
 * Elasticsearch repository for TraceReference documents with String ids; Spring Data derives each
 * finder's query from its name, filtering on action, key or both.
 */
package ma.omnishore.tracing.repository;

import java.util.List;

import ma.omnishore.tracing.domain.TraceReference;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface TraceReferenceRepository  extends ElasticsearchRepository<TraceReference, String> {
	
	public TraceReference findByActionAndKey(String action, String key);
	
	public List<TraceReference> findByAction(String action);
	
	public List<TraceReference> findByKey(String key);

}
