// Stand-in for Paper's io.papermc.paper.configuration.Configuration: present so plugins detect Paper.
package io.papermc.paper.configuration;

public interface Configuration {
}
