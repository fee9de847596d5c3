/*
 * Elasticsearch repository for TraceAction documents with String ids, plus a derived lookup on the
 * key field.
 */
package ma.omnishore.tracing.repository;

import ma.omnishore.tracing.domain.TraceAction;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface TraceActionRepository  extends ElasticsearchRepository<TraceAction, String> {
	
	public TraceAction findByKey(String key);

}
