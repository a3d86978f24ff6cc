package com.cyteto.v20.application;

//Marker-Interface für Daemons, die nur einmal in einem
//Cluster laufen
public interface ClusterSingleton
  {
  }
