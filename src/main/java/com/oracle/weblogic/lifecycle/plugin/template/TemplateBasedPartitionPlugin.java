/*
 * Provisions and deprovisions partitions by POSTing a JSON description of the partition to a
 * remote lifecycle REST endpoint. create and delete each read the context properties, build a
 * WebTarget from the runtime properties (scheme, host, port and optional basic-auth credentials)
 * through getWebTarget, and hand both to provision. provision turns the properties into JSON
 * through getJSON and posts it. getJSON passes the nested configurable attributes and the flat
 * properties to two builders, which add an array to the same JSONObject only when at least one
 * usable entry survives their filtering. Every call builds a fresh JAX-RS client, so no state is
 * shared between calls apart from the static logger.
 */
package com.oracle.weblogic.lifecycle.plugin.template;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.RuntimeManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.jvnet.hk2.annotations.Service;

/**
 * Registered as an HK2 service under the name template, so a lookup by that name selects this
 * plugin.
 */
@Service
( name = "template" )
public class TemplateBasedPartitionPlugin extends PartitionPlugin {
	
	// Method entry and exit are logged at FINER, and the POST response body at FINE.
	private static final Logger logger = Logger.getLogger(TemplateBasedPartitionPlugin.class.getName());
	
	@Inject
	private RuntimeManager runtimeManager;
	
	// Provisions by posting to the provisioner path; null arguments fail with NullPointerException
	// before any network call, and a missing hostname, a bad port or a JSON error surfaces as
	// LifecycleException.
	@Override
	public LifecyclePartition create(final String partitionName, final LifecycleContext lifecycleContext,
			final LifecycleRuntime lifecycleRuntime) throws LifecycleException {
		final String cn = TemplateBasedPartitionPlugin.class.getName();
		final String mn = "create";
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.entering(cn, mn, new Object[] {partitionName, lifecycleContext, lifecycleRuntime});
		}
		Objects.requireNonNull(partitionName);
		Objects.requireNonNull(lifecycleContext);
		Objects.requireNonNull(lifecycleRuntime);

		// provision requires this map to be non-null, so a context whose properties are null fails
		// there with NullPointerException.
		final Map<String, Object> lifecycleContextPropertiesMap = lifecycleContext.getProperties();

		final String path = "/management/lifecycle/latest/provisioner";
		
		// getWebTarget is evaluated as an argument before provision runs, so a bad hostname or
		// port fails before any JSON is built.
		provision(partitionName,
				  lifecycleContextPropertiesMap,
				  getWebTarget(lifecycleRuntime.getRuntimeProperties(),
							   path));
									   
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.exiting(cn, mn, null);
		}
		
		// No LifecyclePartition is built here; the partition is only provisioned remotely.
		return null;
	}

	@Override
	public LifecyclePartition migrate(final String partitionName,
									  final String sourceComponentName,
									  final LifecycleContext targetLifecycleContext,
									  final LifecycleRuntime targetLifecycleRuntime) throws LifecycleException {
		return null;
	}

	// Follows the same flow as create and sends the same body, but posts to the deprovisioner path
	// instead.
	@Override
	public void delete(final String partitionName,
					   final LifecycleContext lifecycleContext,
					   final LifecycleRuntime lifecycleRuntime) throws LifecycleException {
		final String cn = TemplateBasedPartitionPlugin.class.getName();
		final String mn = "delete";
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.entering(cn, mn, new Object[] {partitionName, lifecycleContext, lifecycleRuntime});
		}
		Objects.requireNonNull(partitionName);
		Objects.requireNonNull(lifecycleContext);
		Objects.requireNonNull(lifecycleRuntime);

		final Map<String, Object> lifecycleContextPropertiesMap = lifecycleContext.getProperties();

		final String path = "/management/lifecycle/latest/deprovisioner";
				
		provision(partitionName,
				  lifecycleContextPropertiesMap,
				  getWebTarget(lifecycleRuntime.getRuntimeProperties(),
							   path));
		
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.exiting(cn, mn);
		}
	}
	
	@Override
	public LifecyclePartition update(final String partitionName,
									 final LifecycleContext newLifecycleContext,
									 final LifecycleRuntime lifecycleRuntimeOfPartition) throws LifecycleException {
		return null;
	}

	@Override
	public List<LifecycleTask> quiesce(final String partitionName,
									   final String targetComponentName,
									   final LifecycleContext targetLifecycleContext,
									   final LifecycleRuntime targetLifecycleRuntime) throws LifecycleException {
		return null;
	}
	
	@Override
	public List<LifecycleTask> start(final String partitionName,
									 final String sourceComponentName,
									 final LifecycleContext lifecycleContext,
									 final LifecycleRuntime targetRuntime) throws LifecycleException {
		return null;
	}
	
	@Override
	public void associate(final LifecycleContext partitionLifecycleContext,
						  final LifecyclePartition componentLifecyclePartition,
						  final LifecyclePartition otherComponentLifecyclePartition,
						  final LifecycleRuntime componentRuntime) throws LifecycleException {
	}
	
	@Override
	public void dissociate(final LifecycleContext partitionLifecycleContext,
						   final LifecyclePartition componentLifecyclePartition,
						   final LifecyclePartition otherComponentLifecyclePartition,
						   final LifecycleRuntime componentRuntime) throws LifecycleException {
	}

	// Builds the request body, posts it and reads the response as a String only to log it; nothing
	// is returned to the caller.
	static final void provision(final String partitionName,
								final Map<String, Object> lifecycleContextPropertiesMap,
								final WebTarget target) throws LifecycleException {
		final String cn = TemplateBasedPartitionPlugin.class.getName();
		final String mn = "provision";
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.entering(cn, mn, new Object[] {partitionName, lifecycleContextPropertiesMap, target});
		}
		Objects.requireNonNull(partitionName);
		Objects.requireNonNull(lifecycleContextPropertiesMap);
		Objects.requireNonNull(target);
		
		JSONObject json = null;
		try {
			json = getJSON(partitionName, lifecycleContextPropertiesMap);
		} catch (final JSONException e) {
			// A JSON build failure is wrapped so that callers only have to handle
			// LifecycleException for it.
			throw new LifecycleException(e);
		}
		assert json != null;
		
		final Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON_TYPE);
		assert invocationBuilder != null;
		invocationBuilder.header("X-Requested-By", cn);
		final Entity<JSONObject> entity = Entity.entity(json, MediaType.APPLICATION_JSON_TYPE);
		assert entity != null;
		// The call blocks until the server answers; with an entity type requested, a non-success
		// HTTP status raises the JAX-RS client's runtime exception rather than LifecycleException.
		final String result = invocationBuilder.post(entity, String.class);
		
		if (logger != null && logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, cn, mn, "POST to {0} resulted in {1}", new Object[] {target, result});
		}
		
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.exiting(cn, mn);
		}
	}

	// Builds a new client on each call and resolves the endpoint from the protocol, hostname,
	// port, username and password properties; null properties raise NullPointerException, and a
	// missing hostname, a non-numeric port or an unusable URI raise LifecycleException.
	static final WebTarget getWebTarget(final Properties runtimeProperties, final String path) throws LifecycleException {
		final String cn = TemplateBasedPartitionPlugin.class.getName();
		final String mn = "getWebTarget";
		if (logger != null && logger.isLoggable(Level.FINER)) {
			// Only the property names are logged so that the password stays out of the log.
			logger.entering(cn, mn, runtimeProperties == null ? null : runtimeProperties.stringPropertyNames());
		}
		Objects.requireNonNull(runtimeProperties);
		
		final Client client = ClientBuilder.newClient();
		assert client != null;
		// The Jettison feature supplies the provider that writes a JSONObject entity as
		// application/json; without it, the post in provision would have no writer for the body.
		client.register(JettisonFeature.class);
		
		// "t3s" maps to https; any other protocol maps to http.
		final String scheme;
		// The value is trimmed but compared case-sensitively, so " t3s " selects https while "T3S"
		// falls back to http.
		String protocol = runtimeProperties.getProperty("protocol"); // nullable
		if (protocol == null) {
			protocol = "";
		} else {
			protocol = protocol.trim();
		}
		if (protocol.equals("t3s")) {
			scheme = "https";
		} else {
			scheme = "http";
		}
		
		final String hostname = runtimeProperties.getProperty("hostname");
		// A missing hostname is rejected here rather than producing a URI with no host.
		if (hostname == null) {
			throw new LifecycleException(new IllegalArgumentException("runtime", new IllegalStateException("runtime.getRuntimeProperties().getProperty(\"hostname\") == null")));
		}
		
		// E.g. 80, 443, 7001, etc.
		int portNumber;
		String port = runtimeProperties.getProperty("port"); // nullable
		if (port == null) {
			port = "";
		} else {
			port = port.trim();
		}
		// A blank or absent port falls back to the scheme default: protocol t3s with no port gives
		// 443, and any other protocol gives 80.
		if (port.isEmpty()) {
			if ("http".equals(scheme)) {
				portNumber = 80;
			} else {
				assert "https".equals(scheme);
				portNumber = 443;
			}
		} else {
			try {
				// Any integer is accepted, so "7001" gives 7001, while "7001x" fails and is
				// wrapped; java.net.URI treats -1 as an undefined port and leaves it out.
				portNumber = Integer.parseInt(port);
			} catch (final NumberFormatException numberFormatException) {
				throw new LifecycleException(numberFormatException);
			}
		}
		
		URI uri;
		try {
			// This URI constructor parses the assembled string, so a hostname containing a space,
			// for example, ends in URISyntaxException, which is wrapped.
			uri = new URI(scheme, null, hostname, portNumber, path, null, null);
		} catch (final URISyntaxException uriSyntaxException) {
			throw new LifecycleException(uriSyntaxException);
		}
		
		final String username = runtimeProperties.getProperty("username");
		final String password = runtimeProperties.getProperty("password");
		
		// Basic authentication is registered only when a username is present; otherwise requests
		// carry no credentials.
		if (username != null) {
			final HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(username, password);
			client.register(feature);
		}
		final WebTarget provisioningEndpointTarget = client.target(uri);
		assert provisioningEndpointTarget != null;
		
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.exiting(cn, mn, provisioningEndpointTarget);
		}
		return provisioningEndpointTarget;
		
	}
	
	// Produces an object holding componentName (taken from the map), partitionName and, when
	// usable entries exist, configurableAttributes and properties arrays.
	static final JSONObject getJSON(final String partitionName, final Map<String, Object> lifecycleContextPropertiesMap) throws JSONException {
		final String cn = TemplateBasedPartitionPlugin.class.getName();
		final String mn = "getJSON";
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.entering(cn, mn, new Object[] {partitionName, lifecycleContextPropertiesMap});
		}
		Objects.requireNonNull(partitionName);
		Objects.requireNonNull(lifecycleContextPropertiesMap);
		
		final JSONObject returnValue = new JSONObject();
		
		returnValue.put("componentName", lifecycleContextPropertiesMap.get("componentName"));
		returnValue.put("partitionName", partitionName);
		
		// Put a properties/configurable_attributes JSONObjects into the results above.
		final Object rawConfigurableAttributes = lifecycleContextPropertiesMap.get("configurableAttributes");
		final Object rawProperties = lifecycleContextPropertiesMap.get("properties");
		// The instanceof checks guard the unchecked casts in the builders; an absent value or one
		// that is not a Map is ignored.
		if (rawConfigurableAttributes instanceof Map) {
			buildJSONConfigurableAttributesValue(returnValue, rawConfigurableAttributes);		
		}
		if (rawProperties instanceof Map) {
			buildJSONPropertiesValue(returnValue, rawProperties);
		}
		
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logger.exiting(cn, mn, returnValue);
		}
		return returnValue;
	}
	
	// Adds to returnValue and returns that same object. Entries are dropped when their name is
	// null or empty, their inner map is null or empty, or an inner entry has a null or empty name
	// or a null value. {"jdbc": {"url": "x", "": "y"}, "jms": {}} yields [{"name": "jdbc",
	// "configurableAttributes": [{"name": "url", "value": "x"}]}].
	static final JSONObject buildJSONConfigurableAttributesValue(final JSONObject returnValue, final Object rawConfigurableAttributes) throws JSONException {
		@SuppressWarnings("unchecked")
		final Map<String, Map<String, String>> configurableAttributes = (Map<String, Map<String, String>>)rawConfigurableAttributes;
		if (!configurableAttributes.isEmpty()) {
			final Collection<? extends Entry<String, Map<String, String>>> configurableAttributesEntries = configurableAttributes.entrySet();
			if (configurableAttributesEntries != null && !configurableAttributesEntries.isEmpty()) {
				final JSONArray configurableAttributesArray = new JSONArray();
				for (final Entry<String, Map<String, String>> configurableAttributesEntry : configurableAttributesEntries) {
					if (configurableAttributesEntry != null) {
						final String name = configurableAttributesEntry.getKey();
						if (name != null && !name.isEmpty()) {
							final Map<String, String> componentSpecificAttributes = configurableAttributesEntry.getValue();
							if (componentSpecificAttributes != null && !componentSpecificAttributes.isEmpty()) {
								final Collection<? extends Entry<String, String>> componentSpecificEntries = componentSpecificAttributes.entrySet();
								if (componentSpecificEntries != null && !componentSpecificEntries.isEmpty()) {
									// Built for each component but attached only if at least one
									// attribute survives the filtering.
									final JSONObject configurableAttributesArrayElement = new JSONObject();
									final JSONArray componentSpecificEntriesJSONArray = new JSONArray();
									for (final Entry<String, String> componentSpecificEntry : componentSpecificEntries) {
										if (componentSpecificEntry != null) {
											final String attributeName = componentSpecificEntry.getKey();
											if (attributeName != null && !attributeName.isEmpty()) {
												final String attributeValue = componentSpecificEntry.getValue();
												if (attributeValue != null) {
													final JSONObject componentSpecificAttributeJSONObject = new JSONObject();
													componentSpecificAttributeJSONObject.put("name", attributeName);
													componentSpecificAttributeJSONObject.put("value", attributeValue);
													componentSpecificEntriesJSONArray.put(componentSpecificAttributeJSONObject);
												}
											}
										}
									}
									// A component whose attributes were all dropped is left out
									// entirely, so no element carries an empty array.
									if (componentSpecificEntriesJSONArray.length() > 0) {
										configurableAttributesArrayElement.put("name", name);
										configurableAttributesArrayElement.put("configurableAttributes", componentSpecificEntriesJSONArray);
										configurableAttributesArray.put(configurableAttributesArrayElement);
									}
								}
							}
						}
					}
				}
				// When no component remains, the key is not added at all.
				if (configurableAttributesArray.length() > 0) {
					returnValue.put("configurableAttributes", configurableAttributesArray);
				}
			}
		}
		
		return returnValue;
	}
	
	// The flat counterpart of the configurable-attributes builder: each entry with a non-empty
	// name and a non-null value becomes a name/value object. {"a": "1", "b": null} yields
	// [{"name": "a", "value": "1"}], in the map's iteration order.
	static final JSONObject buildJSONPropertiesValue(final JSONObject returnValue, final Object rawProperties) throws JSONException {
		@SuppressWarnings("unchecked")
		final Map<String, String> properties = (Map<String, String>)rawProperties;
		if (!properties.isEmpty()) {
			final Collection<? extends Entry<String, String>> propertiesEntries = properties.entrySet();
			if (propertiesEntries != null && !propertiesEntries.isEmpty()) {
				final JSONArray propertiesArray = new JSONArray();
				for (final Entry<String, String> property : propertiesEntries) {
					if (property != null) {
						final String propName = property.getKey();
						if (propName != null && !propName.isEmpty()) {
							final String propValue = property.getValue();
							if (propValue != null) {
								final JSONObject propertyJSONObject = new JSONObject();
								propertyJSONObject.put("name", propName);
								propertyJSONObject.put("value", propValue);
								propertiesArray.put(propertyJSONObject);
							}
						}
					}
				}
				// As with configurable attributes, an empty result adds no properties key.
				if (propertiesArray.length() > 0) {
					returnValue.put("properties", propertiesArray);
				}
			}
		}
		
		return returnValue;
	}
	
}
