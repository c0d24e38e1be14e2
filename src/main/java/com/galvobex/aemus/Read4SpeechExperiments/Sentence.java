/*
 * One sentence of the set: its id, which names its picture and its recordings, and its text, which
 * may be empty when the picture alone is shown.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

/**
 * A sentence to be read.
 */
final class Sentence
{
  final String id;
  final String text;

  Sentence(String id, String text)
  {
    this.id = id;
    this.text = text;
  }
}
