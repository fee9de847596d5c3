package ma.omnishore.tracing.service;

import java.util.List;

import ma.omnishore.tracing.domain.Trace;
import ma.omnishore.tracing.rest.controller.dto.TraceDto;
import ma.omnishore.tracing.service.exception.NotFoundException;
import ma.omnishore.tracing.service.exception.ServiceException;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The Interface ITraceService.
 */
public interface ITraceService{

	/**
	 * Save.
	 *
	 * @param trace the trace
	 * @return the trace
	 */
	Trace save(Trace trace);
	
	
	/**
	 * Delete.
	 *
	 * @param trace  the trace
	 * @throws NotFoundException the not found exception
	 */
	void delete(Trace trace) throws NotFoundException;
	
	/**
	 * Find one.
	 *
	 * @param id the id
	 * @return the trace
	 * @throws NotFoundException the not found exception
	 */
	Trace findOne(String id) throws NotFoundException;
	
	/**
	 * Find all.
	 *
	 * @param pageable the pageable
	 * @return the list
	 * @throws NotFoundException 
	 */
	List<Trace> findAll(Pageable pageable) throws NotFoundException;
	
	/**
	 * A null traceDto returns all traces for the page. An empty result throws NotFoundException. A
	 * query string that fails to parse, or a bad date argument, throws ServiceException.
	 */
	Page<Trace> search(TraceDto traceDto, Pageable pageable) throws NotFoundException, ServiceException;
	
	void saveAll(List<Trace> traceList);
	void deleteAll(List<Trace> traceList);
	/**
	 * Removes every trace, unlike the overload that takes a list.
	 */
	void deleteAll();
}
