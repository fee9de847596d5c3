/*
 * REST endpoints over trace references and trace actions: paged and unpaged listings, a listing by
 * action, and lookup, creation and deletion by id. Each handler passes its parameters straight to
 * ITraceReferenceService and wraps the result in a ResponseEntity. The controller holds no state
 * beyond the injected service. When the service throws NotFoundException, for example on an empty
 * listing or an unknown id, the exception leaves the handler and no response is built there.
 */
package ma.omnishore.tracing.rest.controller;

import java.util.List;

import ma.omnishore.tracing.TracingServiceApplication;
import ma.omnishore.tracing.domain.TraceAction;
import ma.omnishore.tracing.domain.TraceReference;
import ma.omnishore.tracing.service.ITraceReferenceService;
import ma.omnishore.tracing.service.exception.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class TraceReferenceController.
 */
@RestController
@RequestMapping("/api")
public class TraceReferenceController{

	@Autowired
	private ITraceReferenceService traceReferenceService;
	
	protected static Logger logger = LoggerFactory.getLogger(TracingServiceApplication.class.getName());

	/**
	 * Find all Trace Reference.
	 *
	 * @param page the page
	 * @param size the size
	 * @return the response entity
	 * @throws NotFoundException the not found exception
	 */
	@RequestMapping(value = "/traceReference", params = { "page", "size" }, method = RequestMethod.GET)
	public ResponseEntity<List<TraceReference>> findAll(@RequestParam("page") int page, @RequestParam("size") int size) throws NotFoundException {
		// Page numbers are zero-based, so page=0&size=10 returns the first ten references. An
		// empty page makes the service throw NotFoundException rather than return an empty list.
		List<TraceReference> traceReferences =
				traceReferenceService.findAll(PageRequest.of(page,size));
		return new ResponseEntity<List<TraceReference>>(traceReferences, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/refs", method = RequestMethod.GET)
	public ResponseEntity<List<TraceReference>> findAllRefs() throws NotFoundException {
		// Unlike the paged listing, this loads every reference at once; it also throws
		// NotFoundException when none exist.
		List<TraceReference> traceReferences =
				traceReferenceService.findAllRefs();
		return new ResponseEntity<List<TraceReference>>(traceReferences, HttpStatus.OK);
	}
	
	/**
	 * The params attribute makes this mapping apply only when an action query parameter is
	 * present. The service returns the repository list as is, so an action without references
	 * yields an empty list.
	 */
	@RequestMapping(value = "/actionrefs", params = "action", method = RequestMethod.GET)
	public ResponseEntity<List<TraceReference>> findRefsByAction(@RequestParam("action") String action) throws NotFoundException {
		List<TraceReference> traceReferences =
				traceReferenceService.findByAction(action);
		return new ResponseEntity<List<TraceReference>>(traceReferences, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/action", method = RequestMethod.GET)
	public ResponseEntity<List<TraceAction>> findAllActions() throws NotFoundException {
		// Lists every TraceAction; an empty store gives an empty list, not an exception.
		List<TraceAction> traceActions = 
				traceReferenceService.getAllActions();
		return new ResponseEntity<List<TraceAction>>(traceActions, HttpStatus.OK);
	}

	/**
	 * Gets the trace reference.
	 *
	 * @param id the id
	 * @return the trace reference
	 * @throws NotFoundException the not found exception
	 */
	@RequestMapping(value = "/traceReference/{id}", method = RequestMethod.GET)
	public ResponseEntity<TraceReference> getTraceReference(@PathVariable("id") String id) throws NotFoundException {
		TraceReference trace = traceReferenceService.findOne(id);
		return new ResponseEntity<TraceReference>(trace, HttpStatus.OK);
	}

	
	@RequestMapping(value = "/traceReference", method = RequestMethod.POST)
	public ResponseEntity<TraceReference> createTraceReference(@RequestBody TraceReference traceReference) {
		// The entity returned by save replaces the request object, so the 201 response carries the
		// stored state.
		traceReference = traceReferenceService.save(traceReference);
		return new ResponseEntity<TraceReference>(traceReference, HttpStatus.CREATED);
	}

	/**
	 * Delete trace reference.
	 *
	 * @param id the id
	 * @return the response entity
	 * @throws NotFoundException the not found exception
	 */
	@RequestMapping(value = "/traceReference/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<TraceReference> deleteTraceReference(@PathVariable("id") String id) throws NotFoundException {
		// Only the id is filled in, because the service checks existence and deletes by id; an
		// unknown id raises NotFoundException. Success returns 200 with no body.
		TraceReference traceReferencetoDelete = new TraceReference();
		traceReferencetoDelete.setId(id);
		traceReferenceService.delete(traceReferencetoDelete);
		return new ResponseEntity<TraceReference>(HttpStatus.OK);
	}

}
