window.__vmkNativeCacheSafe = true;
