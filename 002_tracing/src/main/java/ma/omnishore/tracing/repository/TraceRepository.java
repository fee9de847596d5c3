package ma.omnishore.tracing.repository;

import ma.omnishore.tracing.domain.Trace;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

/**
 * Spring Data repository for traces, keyed by a String id.
 */
public interface TraceRepository  extends ElasticsearchRepository<Trace, String> {

}
