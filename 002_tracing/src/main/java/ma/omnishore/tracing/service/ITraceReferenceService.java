package ma.omnishore.tracing.service;

import java.util.List;

import ma.omnishore.tracing.domain.TraceAction;
import ma.omnishore.tracing.domain.TraceReference;
import ma.omnishore.tracing.service.exception.NotFoundException;

import org.springframework.data.domain.Pageable;

/**
 * The Interface ITraceReferenceService.
 */
public interface ITraceReferenceService {

	/**
	 * Save.
	 *
	 * @param traceReference the trace reference
	 * @return the trace reference
	 */
	TraceReference save(TraceReference traceReference);
	
	
	/**
	 * Delete.
	 *
	 * @param traceReference the trace reference
	 * @throws NotFoundException the not found exception
	 */
	void delete(TraceReference traceReference) throws NotFoundException;
	
	/**
	 * Delete all trace references.
	 *
	 */
	void deleteAll();
	
	/**
	 * Find one.
	 *
	 * @param id the id
	 * @return the trace reference
	 * @throws NotFoundException the not found exception
	 */
	TraceReference findOne(String id) throws NotFoundException;
	
	/**
	 * Find all.
	 *
	 * @param pageable the pageable
	 * @return the list
	 * @throws NotFoundException the not found exception
	 */
	List<TraceReference> findAll(Pageable pageable) throws NotFoundException;
	
	/**
	 * All references without paging; throws NotFoundException when there are none.
	 */
	List<TraceReference> findAllRefs() throws NotFoundException;
	
	/**
	 * Returns an empty list when no reference has this action.
	 */
	List<TraceReference> findByAction(String action) throws NotFoundException;
	
	List<TraceAction> getAllActions() throws NotFoundException;
	
	void saveAll(List<TraceReference> traceReferenceList);
	
	/**
	 * Type of the reference matching both action and key, or null when none does.
	 */
	String getTraceReferenceTypeByAction(String action, String key);
	
	/**
	 * Type of the first reference with this key, or null when none has it. Used when no action
	 * narrows the lookup.
	 */
	String getTraceReferenceType(String key);
	
	TraceAction saveAction(TraceAction action);
}
