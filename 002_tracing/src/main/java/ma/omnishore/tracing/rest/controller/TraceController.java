/*
 * REST endpoints for reading traces: a paged search that takes optional criteria in the request
 * body, and a lookup by id. Both handlers delegate to ITraceService and wrap its result in a 200
 * response. A NotFoundException or ServiceException thrown by the service propagates out of the
 * handler before any response is built.
 */
package ma.omnishore.tracing.rest.controller;

import ma.omnishore.tracing.TracingServiceApplication;
import ma.omnishore.tracing.domain.Trace;
import ma.omnishore.tracing.rest.controller.dto.TraceDto;
import ma.omnishore.tracing.service.ITraceService;
import ma.omnishore.tracing.service.exception.NotFoundException;
import ma.omnishore.tracing.service.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class TraceController{

	@Autowired
	private ITraceService traceService;
	
	protected static Logger logger = LoggerFactory.getLogger(TracingServiceApplication.class.getName());

	/**
	 * search Traces.
	 *
	 * @param traceDto the search criteria
	 * @param page the page
	 * @param size the size
	 * @return the response entity
	 * @throws NotFoundException the not found exception
	 * @throws ServiceException 
	 */
	@RequestMapping(value = "/trace/search", params = { "page", "size" }, method = RequestMethod.POST)
	public ResponseEntity<Page<Trace>> searchTrace(@RequestBody (required=false) TraceDto traceDto,
			@RequestParam("page") int page, @RequestParam("size") int size) throws NotFoundException, ServiceException {
		// Results are ordered newest first by dateHeure. The page number is zero-based and size
		// must be at least 1, or PageRequest.of rejects them; page=2&size=20 asks for hits 41 to
		// 60. A request without a body reaches the service as a null DTO, which pages through
		// every trace.
		Page<Trace> traces =
				traceService.search(traceDto, PageRequest.of(page,size, Sort.by(Sort.Direction.DESC, "dateHeure")));
		return new ResponseEntity<Page<Trace>>(traces, HttpStatus.OK);
	}


	/**
	 * Gets the trace.
	 *
	 * @param id the id
	 * @return the trace
	 * @throws NotFoundException the not found exception
	 */
	@RequestMapping(value = "/trace/{id}", method = RequestMethod.GET)
	public ResponseEntity<Trace> getTrace(@PathVariable("id") String id) throws NotFoundException {
		// findOne throws NotFoundException for an unknown id, so a response is only built for a
		// trace that exists.
		Trace trace = traceService.findOne(id);
		return new ResponseEntity<Trace>(trace, HttpStatus.OK);
	}

}
