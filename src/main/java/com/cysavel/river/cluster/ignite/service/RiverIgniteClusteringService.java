/*
 * Runs an Apache Ignite node inside a River container and lets callers send string jobs to the
 * cluster. start builds the discovery, role attribute and failover settings, starts the node and
 * puts the container's context into the node-local map, where RiverIgniteJob instances running on
 * this node look it up. runJob relies on the async compute facade created in start, so it must not
 * be called before start. Each job's return value comes back through a future listener and is
 * republished locally as a RiverIgniteJobResult.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.core.RiverContainer;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Optional;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.failover.always.AlwaysFailoverSpi;

public class RiverIgniteClusteringService extends BaseRiverService {

	static final String RIVER_CONTEXT_KEY = "riverContext";
	
	private Ignite ignite;
	private Optional<String> peerAddresses;
	private Optional<String> multicastGroup;
	private String role;

	private IgniteCompute asyncCompute;
	
	public RiverIgniteClusteringService(
			Optional<String> peerAddresses,
			Optional<String> multicastGroup,
			String role) {

		// At least one discovery source is required; if both are given, both are applied to the
		// same ip finder.
		if (!peerAddresses.isPresent() && !multicastGroup.isPresent()) {
			throw new IllegalArgumentException("Either peerAddresses or multicastGroup must be set");
		}
		
		this.peerAddresses = peerAddresses;
		this.multicastGroup = multicastGroup;
		this.role = role;
	}

	@Override
	public void start() {
		IgniteConfiguration config = new IgniteConfiguration();
		config.setDiscoverySpi(getPeerDiscoverySettings());
		config.setUserAttributes(ImmutableMap.of("ROLE", role));
		config.setFailoverSpi(new AlwaysFailoverSpi());
		
		ignite = Ignition.start(config);
		// Jobs that reach this node before this put will keep polling for the context once a
		// second.
		ignite.cluster().nodeLocalMap().put(RIVER_CONTEXT_KEY, getContext());
		// In this async mode call returns immediately and the next future() call hands back that
		// call's future, so the two steps in runJob must stay adjacent.
		asyncCompute = ignite.compute().withAsync();
		setReady(true);
	}

	@Override
	public void stop() {
		setReady(false);
		ignite.close();
	}
	
	public void runJob(String jobDetails) {
		IgniteCallable<String> job = new RiverIgniteJob(jobDetails);		
		asyncCompute.call(job);
		
		IgniteFuture<String> future = asyncCompute.future();
		RiverContainer container = getContext().getContainer();
		// The intersection cast makes the lambda serializable; completed.get() rethrows if the job
		// failed instead of publishing a result.
		future.listen((IgniteInClosure<IgniteFuture<String>> & Serializable) 
								     completed -> container.publish(new RiverIgniteJobResult(jobDetails, completed.get())));
	}

	private TcpDiscoverySpi getPeerDiscoverySettings() {
		TcpDiscoveryMulticastIpFinder ipFinder = new TcpDiscoveryMulticastIpFinder();
		if (peerAddresses.isPresent()) {
			// A value such as "a:47500,b" becomes two entries; parts are not trimmed.
			ipFinder.setAddresses(Arrays.asList(peerAddresses.get().split(",")));
		}
		if (multicastGroup.isPresent()) {
			ipFinder.setMulticastGroup(multicastGroup.get());
		}
		
		TcpDiscoverySpi spi = new TcpDiscoverySpi();
		spi.setIpFinder(ipFinder);
		
		return spi;
	}
	
}
