/*
 * Stores and reads trace references and trace actions through two Elasticsearch repositories.
 * Saves pass straight through, while delete first checks that the id exists. The listings findAll,
 * findAllRefs and search throw NotFoundException on an empty result, whereas findByAction and
 * getAllActions return whatever the repository gives. The two type lookups return a reference's
 * type or null; trace search uses them to decide how to convert attribute values.
 */
package ma.omnishore.tracing.service.impl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import ma.omnishore.tracing.domain.TraceAction;
import ma.omnishore.tracing.domain.TraceReference;
import ma.omnishore.tracing.repository.TraceActionRepository;
import ma.omnishore.tracing.repository.TraceReferenceRepository;
import ma.omnishore.tracing.service.ITraceReferenceService;
import ma.omnishore.tracing.service.exception.NotFoundException;
import ma.omnishore.tracing.util.ErrorCodeConstants;

import org.elasticsearch.index.query.QueryBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * The Class TraceReferenceServiceImpl.
 */
@Service
public class TraceReferenceServiceImpl implements ITraceReferenceService {

	/** The trace reference repository. */
	@Autowired
	private TraceReferenceRepository traceReferenceRepository;
	
	@Autowired
	private TraceActionRepository traceActionRepository;

	@Override
	public TraceReference save(TraceReference traceReference) {
		return traceReferenceRepository.save(traceReference);
	}
	
	@Override
	public TraceAction saveAction(TraceAction action) {
		return traceActionRepository.save(action);
	}

	@Override
	public void saveAll(List<TraceReference> traceReferenceList) {
		traceReferenceRepository.saveAll(traceReferenceList);
	}
	
	
	@Override
	public void delete(TraceReference traceReference) throws NotFoundException {
		// Existence is checked by id alone, so a caller may pass an object that holds nothing but
		// the id.
		if(traceReferenceRepository.existsById(traceReference.getId())) {
			traceReferenceRepository.delete(traceReference);
		}
		else {
			throw new NotFoundException(ErrorCodeConstants.TRACE_REFERENCE_DELETE_ERROR, "Unable to delete. Trace Reference with id: "+traceReference.getId()+" not found.");
			}
	}

	@Override
	public void deleteAll() {
		traceReferenceRepository.deleteAll();
	}
	
	
	@Override
	public TraceReference findOne(String id) throws NotFoundException {
		// findById yields an Optional; an empty one becomes a NotFoundException that names the
		// missing id.
		return traceReferenceRepository.findById(id)
				.orElseThrow(() -> new NotFoundException(ErrorCodeConstants.TRACE_REFERENCE_GET_ONE_ERROR, "No Trace Reference found with id: " + id));
	}

	@Override
	public List<TraceReference> findAll(Pageable pageable) throws NotFoundException {
		// getContent holds only the requested page, so asking for a page past the last reference
		// also throws.
		List<TraceReference> listReference = traceReferenceRepository.findAll(pageable).getContent();
		if (listReference.isEmpty()) {
			throw new NotFoundException(ErrorCodeConstants.TRACE_REFERENCE_GET_LIST_ERROR, ErrorCodeConstants.NO_TRACE_REFERENCE_FOUND_MSG);
		}
		return listReference;
	}
	
	@Override
	public List<TraceReference> findAllRefs() throws NotFoundException {
		// The unpaged findAll returns an Iterable, which StreamSupport turns into a sequential
		// stream collected into a List.
		List<TraceReference> listReference = StreamSupport.stream(traceReferenceRepository.findAll().spliterator(), false)
				  .collect(Collectors.toList());
		if (listReference.isEmpty()) {
			throw new NotFoundException(ErrorCodeConstants.TRACE_REFERENCE_GET_LIST_ERROR, ErrorCodeConstants.NO_TRACE_REFERENCE_FOUND_MSG);
		}
		return listReference;
	}
	
	/**
	 * Not declared in ITraceReferenceService, so it is reachable only through this class; it runs
	 * any Elasticsearch query and throws when the page has no content.
	 */
	public Page<TraceReference> search(QueryBuilder query,Pageable pageable) throws NotFoundException{
		Page<TraceReference> listReference = traceReferenceRepository.search(query, pageable);
		if (!listReference.hasContent()) {
			throw new NotFoundException(ErrorCodeConstants.TRACE_REFERENCE_GET_LIST_ERROR, ErrorCodeConstants.NO_TRACE_REFERENCE_FOUND_MSG);
		}
		return listReference;
	}
	
	@Override
	public String getTraceReferenceTypeByAction(String action, String key) {
		// Returns null when no reference matches the action and key pair, and the caller then
		// treats the attribute as untyped.
		TraceReference traceReference = traceReferenceRepository.findByActionAndKey(action, key);
		if(traceReference!=null)
			return traceReference.getType();
		else
			return null;
	}
	
	@Override
	public String getTraceReferenceType(String key) {
		// A key may have references under several actions. Only the first one returned decides the
		// type, so the result depends on repository order when those references declare different
		// types.
		List<TraceReference> traceReference = traceReferenceRepository.findByKey(key);
		if(traceReference!=null && !traceReference.isEmpty())
			return traceReference.get(0).getType();
		else
			return null;
	}

	@Override
	public List<TraceReference> findByAction(String action) throws NotFoundException {
		return traceReferenceRepository.findByAction(action);
	}

	@Override
	public List<TraceAction> getAllActions() {
		// Collected the same way as findAllRefs, but with no emptiness check.
		return StreamSupport.stream(traceActionRepository.findAll().spliterator(), false)
				  .collect(Collectors.toList());
	}

}
