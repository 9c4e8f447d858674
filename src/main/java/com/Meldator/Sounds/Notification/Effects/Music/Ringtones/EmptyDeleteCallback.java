package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Delete callback for a merged cache file. The outcome is ignored on purpose.
 */
final class EmptyDeleteCallback
  implements FileDeleteTask.DeleteCallback
{
  final AudioCacheService service;
  final String path;
  
  EmptyDeleteCallback(AudioCacheService service, String path)
  {
    this.service = service;
    this.path = path;
  }
  
  // Nothing to do once the merged cache file has been deleted.
  @Override
  public final void onDeleteFinished(boolean deleted) {}
}
